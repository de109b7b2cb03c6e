package unnamed;

import android.content.Context;

import com.brinedor.starcamera.camera.model.FilterInfo;

/**
 * Loads the assets of a filter or texture into a FilterRecipe.
 */
public class FilterFactory {
    private static FilterFactory instance;

    /**
     * The context is not kept; every caller shares one instance.
     */
    public static synchronized FilterFactory getInstance(Context context) {
        if (instance == null) {
            instance = new FilterFactory();
        }
        return instance;
    }

    public FilterRecipe createRecipe(FilterInfo filterInfo) {
        FilterRecipe recipe = new FilterRecipe();
        // With no lookup table the recipe is not pass-through, but lutBitmap stays null and
        // applyFilter returns the photo unchanged.
        if (filterInfo.lutPath != null) {
            recipe.lutBitmap = FilterConfigUtils.loadAssetBitmap(filterInfo.lutPath);
        }
        return recipe;
    }

    /**
     * The texture's shadow image nearest to the frame's width / height ratio; the original ("OR")
     * has none and passes through.
     */
    public FilterRecipe createTextureRecipe(FilterTexture texture, float ratio) {
        FilterRecipe recipe = new FilterRecipe();
        String shadowPath = texture.getAssetPath(ratio);
        if (shadowPath != null) {
            recipe.textureBitmap = FilterConfigUtils.loadAssetBitmap(shadowPath);
        }
        // Also pass-through when the shape has no path or its asset fails to load.
        recipe.passThrough = recipe.textureBitmap == null;
        return recipe;
    }
}
