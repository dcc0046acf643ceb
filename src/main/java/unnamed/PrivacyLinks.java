/*
 * Holds one mutable static string with a home page address.
 */
package unnamed;

public final class PrivacyLinks {
    public static String homeUrl = "https://app-home.example/home";
}
