/*
 * Hands out fresh Event builders from one shared instance. A caller chains message and detail,
 * then send logs the two joined by a colon, and a part never set prints as null.
 */
package app.diagnostics;

import java.util.logging.Level;
import java.util.logging.Logger;

// Events that a developer should see, written to java.util.logging at WARNING
public class DiagnosticLog {

    private static final Logger LOG = Logger.getLogger(DiagnosticLog.class.getName());
    private static final DiagnosticLog INSTANCE = new DiagnosticLog();

    public static DiagnosticLog getInstance() {
        return INSTANCE;
    }

    public Event newEvent() {
        return new Event();
    }

    public static class Event {
        private String message;
        private String detail;

        public Event message(String message) {
            this.message = message;
            return this;
        }

        public Event detail(String detail) {
            this.detail = detail;
            return this;
        }

        /**
         * Nothing is cleared, so the same Event can be sent again.
         */
        public void send() {
            LOG.log(Level.WARNING, message + ": " + detail);
        }
    }
}
