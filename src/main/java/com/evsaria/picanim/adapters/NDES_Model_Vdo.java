/*
 * Holds one video entry as a file path, a package-visible flag and a title, with a getter only for
 * the title.
 */
package com.evsaria.picanim.adapters;

public class NDES_Model_Vdo {
   public String path;
    boolean flag;
    public String title;

    public NDES_Model_Vdo(String path, boolean flag,String title) {
        this.path = path;
        this.flag = flag;
        this.title=title;
    }

    public String getTitle() {
        return title;
    }
}
