/*
 * Focusable text item for a link. It stores its target text and the renderer's current bytes, used
 * as a base URL, as byte arrays and turns them back into strings on demand. The renderer-based
 * constructor copies link state, underline style, flags and the link index from the HtmlRenderer.
 * When tab, window or frame targets exist, it packs them into a field string that getTextAt splits
 * with selectText. getTextAt then resolves the chosen part against the base URL.
 */
package unnamed;

public final class LinkItem extends TextItem implements Linkable {
   private byte[] textBytes = null;
   public int linkIndex = -1;
   private byte[] decoratedBytes = null;

   public LinkItem() {
   }

   public LinkItem(String decorated, String text) {
      if(decorated != null) {
         this.decoratedBytes = decorated.getBytes();
      }

      this.setText(text);
   }

   public LinkItem(String decorated, String text, int linkIndex) {
      this(decorated, text);
      this.linkIndex = linkIndex;
   }

   private String decoratedText() {
      return this.decoratedBytes != null?new String(this.decoratedBytes):null;
   }

   public final int getCount() {
      return this.linkIndex;
   }

   public final int getType() {
      return 2;
   }

   public final String getHref() {
      return this.decoratedText();
   }

   public final String getBaseUrl() {
      return this.textBytes != null?new String(this.textBytes):null;
   }

   public final boolean isFocusable() {
      return true;
   }

   public final boolean focus() {
      if(this.hasFlag(262144)) {
         this.setChildrenFocus(true);
      }

      // Flag 2097152 is set when the renderer had a window link. Focus then goes through the
      // parent, which also fires its focus callback, and skips the focusable check and repaint
      // that super.focus performs.
      if(this.hasFlag(2097152)) {
         if(this.parent != null) {
            this.parent.notifyRoot(this);
            this.parent.requestFocus(this);
            this.parent.fireOnFocus(this);
         }

         return true;
      } else {
         return super.focus();
      }
   }

   public final void blur() {
      if(this.hasFlag(262144)) {
         this.setChildrenFocus(false);
      }

      // Flag 4194304 is set when the renderer had a frame target, so blurring fires the parent's
      // blur callback first.
      if(this.hasFlag(4194304)) {
         this.parent.fireOnBlur(this);
      }

      super.blur();
   }

   public final boolean handleKey(int key, int value) {
      // Key 1029 activates the link through the parent and is consumed; other keys bubble up.
      if(key == 1029) {
         this.parent.activate(this);
         return true;
      } else {
         return super.handleKey(key, value);
      }
   }

   public final void setContent(char[] chars, int offset, int length, HtmlRenderer renderer, TextStyle style, boolean flag) {
      super.setContent(chars, offset, length, renderer, style, flag);
      // Underline is switched off again once this link's content has been set; the renderer-based
      // constructor switches it on.
      renderer.underlineStyle = false;
   }

   public LinkItem(RecordReader reader, HtmlRenderer renderer) {
      // These bytes are later returned by getBaseUrl and used to resolve the link.
      this.textBytes = renderer.getCurrentBytes();
      renderer.underlineStyle = true;
      String style;
      if((style = reader.getString(14021)) != null && style.indexOf("text-decoration:none") >= 0) {
         renderer.underlineStyle = false;
      }

      if(renderer.linkHref != null) {
         if(renderer != null && (renderer.hasTabLink || renderer.hasWindowLink || renderer.hasFrameTab)) {
            // Builds the field list read back by selectText.
            StringBuffer buffer = new StringBuffer();
            if(renderer.hasTabLink) {
               this.setFlag(8388608, true);
               buffer.append('c');
               buffer.append('\u001f');
            }

            if(renderer.linkHref != null) {
               buffer.append(renderer.linkHref);
            }

            if(renderer.hasWindowLink) {
               this.setFlag(2097152, true);
               buffer.append('\u001e');
               buffer.append('f');
               buffer.append('\u001f');
               buffer.append(renderer.tabHref);
            }

            if(renderer.hasFrameTab) {
               this.setFlag(4194304, true);
               buffer.append('\u001e');
               buffer.append('b');
               buffer.append('\u001f');
               buffer.append(renderer.frameHref);
            }

            if(buffer.length() > 0) {
               this.decoratedBytes = buffer.toString().getBytes();
            }
         } else {
            // A plain link keeps the href as is, with no field separators.
            this.decoratedBytes = renderer.linkHref.getBytes();
         }
      }

      if(renderer.isRequired) {
         this.setFlag(65536, true);
      }

      if(renderer.isDisabled) {
         this.setFlag(131072, true);
      }

      if(renderer.isReadOnly) {
         this.setFlag(16777216, true);
      }

      // A non-negative link index makes getCount non-negative, so isLinked reports true.
      this.linkIndex = renderer.linkId;
   }

   public final String getText() {
      return this.getTextAt(0);
   }

   public final String getTextAt(int mode) {
      String decorated;
      // Null or empty target text is returned unchanged and never resolved against the base URL.
      if((decorated = this.decoratedText()) != null && !decorated.equals("")) {
         String selected = selectText(decorated, mode);
         return StringUtil.resolveUrl(this.getBaseUrl(), selected);
      } else {
         return decorated;
      }
   }
}
