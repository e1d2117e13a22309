/*
 * Declares the three typeface factory methods a concrete provider implements, one per font source:
 * a parsed font family resource, an array of provider font infos, or a single resource id.
 */
package font;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TypefaceProvider {
    /**
     * A raw-typed map created for each provider instance; being concurrent, it tolerates access
     * from several threads.
     */
    public ConcurrentHashMap cache = new ConcurrentHashMap<>();

    public abstract Typeface createFromFontInfo(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry fontConfig, Resources resources, int style);

    public abstract Typeface createFromFontInfoArray(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style);

    public abstract Typeface createFromResourceId(Context context, Resources res, int id, String path, int style);
}
