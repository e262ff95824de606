/*
 * Two settings pages, each with a fixed Russian display title.
 */
package pw.gleb.hybrid;

public enum SettingsPage {
    MAP("Настройки карты"),
    USER("Настройки пользователя");

    public final String title;

    SettingsPage(String title) {
        this.title = title;
    }
}
