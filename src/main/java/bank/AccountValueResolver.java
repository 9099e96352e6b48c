/*
 * Resolves template tokens for one stored account: name, id and id2 map to its name, text and note
 * fields, and any other token goes to the shared default resolver with the given default.
 */
package bank;

final class AccountValueResolver extends TemplateEngine {
    private StoredRecord account;

    AccountValueResolver(StoredRecord info, StoredRecord account) {
        this.account = account;
    }

    public final String resolveToken(String name, boolean isFormat, String defaultValue) {
        if (name.equals("name")) {
            return this.account.name;
        } else if (name.equals("id")) {
            return this.account.text;
        } else if (name.equals("id2")) {
            return this.account.note;
        } else {
            // Fall back to the default resolver
            return MBank.defaultResolver.get(name, defaultValue);
        }
    }
}
