/*
 * Loads images from resources and keeps a static table of 100 entries recording which slots are in
 * use and by which path, printing the table after each change. The constructor claims the first
 * free slot before it loads the image. release frees only the slot this object still holds under a
 * matching path, so each object gives back at most its own entry.
 */
import javax.microedition.lcdui.Image;

/**图片缓存，以静态表记录各区段的占用*/
public final class ImageCache {
    public Image image;
    public String name;
    public int slot = -1;
    public static String[] names = new String[100];
    public static int[] inUse = new int[100];

    public ImageCache(String path) {
        super();
        try {
        	/**查找空闲区段，slot记录所占区段*/
            for(int i = 0; i < ImageCache.inUse.length; ++i) {
                // If all 100 slots are taken, nothing is loaded: image stays null and slot stays
                // -1.
                if(ImageCache.inUse[i] == 0) {
                    ImageCache.inUse[i] = 1;
                    if(ImageCache.names[i] != null) {
                        TextUtil.printLine("ImageObj Error");
                    }

                    ImageCache.names[i] = new String(path);
                    this.name = new String(path);
                    // slot is recorded before createImage runs, so if loading throws, the entry
                    // stays claimed but release can still free it.
                    this.slot = i;
                    this.image = Image.createImage(path);
                    TextUtil.printLine("载入："+this.name);
                    ImageCache.dumpTable();
                    return;
                }
            }
        }
        catch(Exception e) {
        	System.out.println("initMap ERROR :" + path);
        	e.printStackTrace();
        }
    }

    public final void release() {	//卸载图片并释放区段
        try {
            // A second call to release does nothing, since slot is -1 by then.
            if((this.slot != -1) && (ImageCache.inUse[this.slot] == 1) && (ImageCache.names[this.slot].equals(this.name))) {
            	TextUtil.printLine("卸载："+this.name);
                ImageCache.inUse[this.slot] = 0;
                if(ImageCache.names[this.slot] != null) {
                    ImageCache.names[this.slot] = null;
                }

                if(this.image != null) {
                    this.image = null;
                }

                if(this.name != null) {
                    this.name = null;
                }

                this.slot = -1;
                ImageCache.dumpTable();
            }

            return;
        }
        catch(Exception e) {
            System.out.println("ImageObj uninstall ID=" + this.slot);
        }
    }

    /**
     * Throws NullPointerException when the image failed to load.
     */
    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    private static void dumpTable() {
    	TextUtil.printLine("    ");
    	TextUtil.printLine("总表-----------------------------");
        for(int i=0;i<inUse.length;i++){
        	if(inUse[i]!=0 || names[i]!=null){
        		 TextUtil.printLine(""+inUse[i]+","+names[i]);
        	}
        }
        TextUtil.printLine("结束-----------------------------");
        TextUtil.printLine("    ");
    }
}
