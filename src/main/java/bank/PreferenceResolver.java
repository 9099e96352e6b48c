package bank;

final class PreferenceResolver extends TemplateEngine {
    PreferenceResolver(CardStore store) {
    }

    public final String resolveToken(String key, boolean marked, String fallback) {
        // marked and fallback are ignored, and an unknown setting yields "".
        return MBank.settings.get(key, "");
    }
}
