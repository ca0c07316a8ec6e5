/*
 * Holds one choice entry: a name, an index, a display title, and checked, selected and hidden
 * flags. The constructor sets selected equal to checked and uses the name as the title when no
 * title is given.
 */
package unnamed;

public final class ContentSpec {
   public int index;
   public String title;
   public boolean checked;
   public boolean hidden;
   public boolean selected;
   public String name;

   public ContentSpec() {
   }

   public ContentSpec(String name, int index, String title, boolean checked, String extra, boolean hidden) {
      this.name = name;
      this.index = index;
      this.checked = checked;
      this.selected = this.checked;
      this.hidden = hidden;
      if(title == null) {
         this.title = name;
      } else {
         this.title = title;
      }

      if(extra != null) {
         extra.length();
      }

   }
}
