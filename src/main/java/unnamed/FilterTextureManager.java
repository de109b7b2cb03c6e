/*
 * Supplies a fixed set of flash texture entries held by one lazily created shared instance. The
 * constructor calls initTextures once. That method appends an original entry that has only an
 * icon, followed by ten numbered entries that each also carry four shadow image paths, all marked
 * ResType.ASSET. getTextures hands out the live list.
 */
package unnamed;

import com.brinedor.starcamera.camera.model.FilterInfoManager;
import com.brinedor.starcamera.camera.model.ResType;

import java.util.ArrayList;

public class FilterTextureManager
{
    /**
     * Volatile for the double-checked locking in getInstance, so other threads never see a partly
     * built manager.
     */
    private static volatile FilterTextureManager instance;
    /**
     * The list returned by getTextures, filled once by initTextures.
     */
    private ArrayList<FilterTexture> textures = new ArrayList<FilterTexture>();
    private ArrayList<FilterTexture> pendingTextures = new ArrayList<FilterTexture>();

    public FilterTextureManager(){
        initTextures();
    }
    /**
     * The lock is the FilterInfoManager class object, so this shares a monitor with any code that
     * synchronizes on that class. The inner null check stops two threads from both constructing an
     * instance.
     */
    public static FilterTextureManager getInstance(){
        if(instance == null){
            synchronized(FilterInfoManager.class){
                if(instance == null){
                    instance = new FilterTextureManager();
                }
            }
        }
        return instance;
    }
    public ArrayList<FilterTexture> getTextures(){
        // Returns the live list, so changes made by one caller show up for every later caller; the
        // new empty list applies only if textures were null.
        return textures != null ? textures :  new ArrayList<FilterTexture>();
    }
    /**
     * Appends rather than resets, so it relies on running once, from the constructor. The order of
     * the adds is the order callers see.
     */
    private void initTextures(){
        //闪光灯------------ 创建--原始图
        FilterTexture textureOR = new FilterTexture();
        // The original entry uses id 10000, outside the 10501 to 10510 range of the numbered
        // entries, and sets no shadow paths.
        textureOR.setId(10000);
        textureOR.setName("OR");
        textureOR.setIconPath("textureicon/OR.png");
        textureOR.setResType(ResType.ASSET);
        textures.add(textureOR);

        // Numbered entries follow one pattern: the id is 10500 plus the number, the name and icon
        // use the two-digit form, and the shadow file names drop the leading zero. Entry 07, for
        // example, has id 10507, icon textureicon/07.jpg and shadows named 7.jpg.
        FilterTexture texture01 = new FilterTexture();
        texture01.setId(10501);
        texture01.setName("01");
        texture01.setIconPath("textureicon/01.jpg");
        // Each setter suffix matches its folder under texture_flash_shadow (450, 720, 960 and
        // 1280), giving one shadow image per folder.
        texture01.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/1.jpg");
        texture01.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/1.jpg");
        texture01.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/1.jpg");
        texture01.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/1.jpg");
        texture01.setResType(ResType.ASSET);
        textures.add(texture01);

        // Entry 02 follows the same pattern: id 10502, icon 02.jpg, and shadows named 2.jpg.
        FilterTexture texture02 = new FilterTexture();
        texture02.setId(10502);
        texture02.setName("02");
        texture02.setIconPath("textureicon/02.jpg");
        texture02.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/2.jpg");
        texture02.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/2.jpg");
        texture02.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/2.jpg");
        texture02.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/2.jpg");
        texture02.setResType(ResType.ASSET);
        textures.add(texture02);

        FilterTexture texture03 = new FilterTexture();
        texture03.setId(10503);
        texture03.setName("03");
        texture03.setIconPath("textureicon/03.jpg");
        texture03.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/3.jpg");
        texture03.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/3.jpg");
        texture03.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/3.jpg");
        texture03.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/3.jpg");
        texture03.setResType(ResType.ASSET);
        textures.add(texture03);

        FilterTexture texture04 = new FilterTexture();
        texture04.setId(10504);
        texture04.setName("04");
        texture04.setIconPath("textureicon/04.jpg");
        texture04.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/4.jpg");
        texture04.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/4.jpg");
        texture04.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/4.jpg");
        texture04.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/4.jpg");
        texture04.setResType(ResType.ASSET);
        textures.add(texture04);

        // Entry 05 again shows the pattern: id 10505, icon 05.jpg, and shadows named 5.jpg in each
        // of the four folders.
        FilterTexture texture05 = new FilterTexture();
        texture05.setId(10505);
        texture05.setName("05");
        texture05.setIconPath("textureicon/05.jpg");
        texture05.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/5.jpg");
        texture05.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/5.jpg");
        texture05.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/5.jpg");
        texture05.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/5.jpg");
        texture05.setResType(ResType.ASSET);
        textures.add(texture05);

        FilterTexture texture06 = new FilterTexture();
        texture06.setId(10506);
        texture06.setName("06");
        texture06.setIconPath("textureicon/06.jpg");
        texture06.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/6.jpg");
        texture06.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/6.jpg");
        texture06.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/6.jpg");
        texture06.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/6.jpg");
        texture06.setResType(ResType.ASSET);
        textures.add(texture06);

        FilterTexture texture07 = new FilterTexture();
        texture07.setId(10507);
        texture07.setName("07");
        texture07.setIconPath("textureicon/07.jpg");
        texture07.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/7.jpg");
        texture07.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/7.jpg");
        texture07.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/7.jpg");
        texture07.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/7.jpg");
        texture07.setResType(ResType.ASSET);
        textures.add(texture07);

        FilterTexture texture08 = new FilterTexture();
        texture08.setId(10508);
        texture08.setName("08");
        texture08.setIconPath("textureicon/08.jpg");
        texture08.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/8.jpg");
        texture08.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/8.jpg");
        texture08.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/8.jpg");
        texture08.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/8.jpg");
        texture08.setResType(ResType.ASSET);
        textures.add(texture08);

        FilterTexture texture09 = new FilterTexture();
        texture09.setId(10509);
        texture09.setName("09");
        texture09.setIconPath("textureicon/09.jpg");
        texture09.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/9.jpg");
        texture09.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/9.jpg");
        texture09.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/9.jpg");
        texture09.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/9.jpg");
        texture09.setResType(ResType.ASSET);
        textures.add(texture09);

        // The last entry, 10, needs no padding, so its icon and shadow files are both named
        // 10.jpg, and its id 10510 closes the numbered range.
        FilterTexture texture10 = new FilterTexture();
        texture10.setId(10510);
        texture10.setName("10");
        texture10.setIconPath("textureicon/10.jpg");
        texture10.setShadowPath450("texture_flash_shadow/flash_shadow_720_450/10.jpg");
        texture10.setShadowPath720("texture_flash_shadow/flash_shadow_720_720/10.jpg");
        texture10.setShadowPath960("texture_flash_shadow/flash_shadow_720_960/10.jpg");
        texture10.setShadowPath1280("texture_flash_shadow/flash_shadow_720_1280/10.jpg");
        texture10.setResType(ResType.ASSET);
        // After this the list holds eleven entries, with the original entry first.
        textures.add(texture10);
    }

}
