/*
 * Expands text templates, with subclasses resolving each token through resolveToken. handleEvent
 * is a hook that does nothing here.
 */
package bank;

public abstract class TemplateEngine {
   public void handleEvent(String key, String value) {
   }

   // Replaces {key} tokens with resolved values; {?key}{then}{else} keeps one branch depending on whether key resolves to "true".
   public final String expandTemplate(String srcLine, boolean marked) {
      StringBuffer res = new StringBuffer("");
      StringBuffer buf = new StringBuffer("");
      boolean outside = true;
      boolean nested = false;
      int condValue = 0;
      int state = 0;
      String value = null;

      // State 0 resolves each braced token. After a {?key} test, state 1 treats the next braced
      // group as the then-branch and state 2 treats the group after it as the else-branch; branch
      // text is appended without resolving. For example, "{?vip}{Gold}{Std}" gives "Gold" when vip
      // resolves to "true" and "Std" otherwise.
      for(int i = 0; i < srcLine.length(); ++i) {
         char ch = srcLine.charAt(i);
         if (outside) {
            if (ch == '{') {
               outside = false;
               buf = new StringBuffer("");
            } else {
               res.append(ch);
            }
         } else {
            // An inner '{' is kept in the token, and the next '}' closes only that inner brace, so
            // "{a{b}c}" resolves the key "a{b}c". Only one level of nesting is tracked.
            if (ch == '{') {
               nested = true;
            }

            if (ch == '}' && nested) {
               buf.append(ch);
               nested = false;
            } else if (ch == '}' && !nested) {
               outside = true;
               value = buf.toString();
               switch(state) {
               case 0:
                  if (buf.length() > 0 && buf.charAt(0) == '?') {
                     buf.deleteCharAt(0);
                     String key = buf.toString();
                     value = this.resolveToken(key, marked, key);
                     if (value.equals("true")) {
                        state = 1;
                        condValue = 1;
                     } else {
                        state = 1;
                        condValue = 2;
                     }
                  } else {
                     res.append(this.resolveToken(value, marked, value));
                  }
                  break;
               case 1:
                  if (condValue == state) {
                     res.append(value);
                  }

                  state = 2;
                  break;
               case 2:
                  if (condValue == state) {
                     res.append(value);
                  }

                  state = 0;
               }
            } else {
               buf.append(ch);
            }
         }
      }

      // Any text after a '{' that is never closed is dropped.
      return res.toString();
   }

   public abstract String resolveToken(String key, boolean marked, String fallback);
}
