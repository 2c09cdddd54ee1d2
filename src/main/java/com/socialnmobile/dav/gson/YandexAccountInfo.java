package com.socialnmobile.dav.gson;

// The account info that login.yandex.ru/info?format=json answers
public class YandexAccountInfo {

    String login;

    public String getAccountName() {
        return login;
    }
}
