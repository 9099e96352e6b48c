/*
 * Holds display text and a style array, and renders its template through a TemplateEngine with
 * marked set to false.
 */
package bank;

public final class TextElement extends MenuItem {
    public StringArray style;
    String prefix;
    String template;
    String suffix;

    public final String render(TemplateEngine engine) {
        // A null or empty template is returned as is, without calling the engine.
        if (this.template == null || this.template.equals("")) {
            return this.template;
        }

        return engine.expandTemplate(this.template, false);
    }

    TextElement() {
        this.style = new StringArray();
        this.style.allocate(1);
    }

    TextElement(StringArray style) {
        this.style = style;
    }
}
