#!/usr/bin/env bash
# Starts Debian's Apache httpd with mod_dav on 127.0.0.1:8080, serving a fresh empty folder at /dav/
# behind Digest auth: user "dav", password "secret". Installs apache2 when it is missing.
set -euo pipefail
[ -x /usr/sbin/apache2 ] || { apt-get update && apt-get install -y apache2; }
dir=$(mktemp -d /tmp/webdav.XXXXXX)
chmod 755 "$dir"
mkdir "$dir/dav" "$dir/lock"
chown www-data:www-data "$dir/dav" "$dir/lock"
echo "dav:DAV:$(printf 'dav:DAV:secret' | md5sum | cut -d' ' -f1)" > "$dir/users"
m=/usr/lib/apache2/modules
cat > "$dir/httpd.conf" <<CONF
ServerName localhost
Listen 127.0.0.1:8080
DefaultRuntimeDir $dir
PidFile $dir/httpd.pid
ErrorLog $dir/error.log
User www-data
Group www-data
LoadModule mpm_event_module $m/mod_mpm_event.so
LoadModule authn_core_module $m/mod_authn_core.so
LoadModule authn_file_module $m/mod_authn_file.so
LoadModule authz_core_module $m/mod_authz_core.so
LoadModule authz_user_module $m/mod_authz_user.so
LoadModule auth_digest_module $m/mod_auth_digest.so
LoadModule alias_module $m/mod_alias.so
LoadModule dav_module $m/mod_dav.so
LoadModule dav_fs_module $m/mod_dav_fs.so
DavLockDB $dir/lock/DavLock
Alias /dav/ $dir/dav/
<Directory $dir/dav>
    Dav On
    AuthType Digest
    AuthName DAV
    AuthUserFile $dir/users
    Require valid-user
</Directory>
CONF
/usr/sbin/apache2 -f "$dir/httpd.conf" -k start
echo "WebDAV folder http://127.0.0.1:8080/dav/ (user dav, password secret); stop: /usr/sbin/apache2 -f $dir/httpd.conf -k stop"
