// Stand-in for the admin commons library's MessageFormatter: fills a message template.
package com.solnorix.admin.commons.text;

public final class MessageFormatter {

    private MessageFormatter() {
    }

    /** The template with "%s" (or, without one, a leading position) taking the name. */
    public static String buildMessage(String name, String template) {
        if (template == null) {
            return name;
        }
        return template.contains("%s") ? String.format(template, name) : (name == null ? "" : name) + template;
    }
}
