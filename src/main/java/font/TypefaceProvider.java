package font;

import fontres.FontRequest;
import fontprovider.FontsContract;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses turn font configs, provider results or a resource id into a Typeface. The shared
 * cache is a raw map whose keys and values are set by its users.
 */
public abstract class TypefaceProvider {
    public ConcurrentHashMap cache = new ConcurrentHashMap<>();

    public abstract Typeface createFromFontInfo(Context context, FontRequest.FontConfig fontConfig, Resources resources, int style);

    public abstract Typeface createFromFontInfoArray(Context context, CancellationSignal cancellationSignal, FontsContract.FontInfo[] fonts, int style);

    public abstract Typeface createFromResourceId(Context context, Resources res, int id, String path, int style);
}
