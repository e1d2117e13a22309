/*
 * Builds Android Typefaces from three kinds of font source by gathering fonts into a FontFamily
 * and wrapping it with Typeface.CustomFallbackBuilder. Resource entries and provider font infos
 * each load every listed font, skip any that fail with IOException, and take the typeface style
 * from the family member closest to the requested style. A single resource id builds a one-font
 * family. Each creator returns null when no font loads or an Exception is thrown.
 */
package font;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class FontFallbackBuilder extends TypefaceProvider {

    @Override
    public Typeface createFromFontInfo(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry fontConfig, Resources resources, int style) {
        try {
            FontResourcesParserCompat.FontFileResourceEntry[] entries = fontConfig.getEntries();
            int length = entries.length;
            // Stays null until the first font loads, since FontFamily.Builder needs an initial
            // font; later fonts are added to it.
            FontFamily.Builder b = null;
            for (int i = 0; i < length; i++) {
                FontResourcesParserCompat.FontFileResourceEntry entry = entries[i];
                try {
                    // Slant 1 marks italic and 0 upright, the same values findBestFont builds into
                    // its target style.
                    Font font = new Font.Builder(resources, entry.getResourceId()).setWeight(entry.getWeight()).setSlant(entry.isItalic() ? 1 : 0).setTtcIndex(entry.getTtcIndex()).setFontVariationSettings(entry.getVariationSettings()).build();
                    if (b == null) {
                        b = new FontFamily.Builder(font);
                    } else {
                        b.addFont(font);
                    }
                } catch (IOException e) {
                    // Fonts that fail to load are skipped.
                }
            }
            // If no entry loaded, no family exists and null is returned.
            if (b != null) {
                FontFamily family = b.build();
                // The typeface style comes from the closest family member, not directly from the
                // requested style bits.
                Typeface.CustomFallbackBuilder fallbackBuilder = new Typeface.CustomFallbackBuilder(family).setStyle(findBestFont(family, style).getStyle());
                return fallbackBuilder.build();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Typeface createFromFontInfoArray(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        ContentResolver resolver = context.getContentResolver();
        try {
            int length = fonts.length;
            FontFamily.Builder b = null;
            for (int i = 0; i < length; i = i + 1) {
                FontsContractCompat.FontInfo f = fonts[i];
                try {
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(f.getUri(), "r", cancellationSignal);
                    // A null descriptor leaves nothing to read, so the entry is skipped.
                    if (pfd == null) {
                        if (pfd != null) {
                            pfd.close();
                        }
                    } else {
                        try {
                            Font font = new Font.Builder(pfd).setWeight(f.getWeight()).setSlant(f.isItalic() ? 1 : 0).setTtcIndex(f.getTtcIndex()).build();
                            if (b == null) {
                                b = new FontFamily.Builder(font);
                            } else {
                                b.addFont(font);
                            }
                        } catch (Throwable t) {
                            try {
                                pfd.close();
                            } catch (Throwable closeError) {
                                t.addSuppressed(closeError);
                            }
                            // A rethrown IOException reaches the per-font handler and only that
                            // font is skipped; other exceptions reach the outer handler and the
                            // method returns null.
                            throw t;
                        }
                        pfd.close();
                    }
                } catch (IOException e) {
                    // Fonts that cannot be opened or loaded are skipped.
                }
            }
            if (b != null) {
                FontFamily family = b.build();
                Font best = findBestFont(family, style);
                Typeface.CustomFallbackBuilder fallbackBuilder = new Typeface.CustomFallbackBuilder(family).setStyle(best.getStyle());
                return fallbackBuilder.build();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Typeface createFromResourceId(Context context, Resources res, int id, String path, int style) {
        try {
            // Builds a one-font family and uses that font's own style; the style argument is not
            // consulted.
            Font font = new Font.Builder(res, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            Typeface.CustomFallbackBuilder fallbackBuilder = new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle());
            return fallbackBuilder.build();
        } catch (Exception e) {
            return null;
        }
    }

    // Picks the font whose style is closest to the requested bold (bit 0) and italic (bit 1) flags.
    public final Font findBestFont(FontFamily family, int targetStyleBits) {
        // Bit 0 selects weight 700 rather than 400 and bit 1 selects slant 1 rather than 0; style
        // 3 asks for weight 700 italic.
        int bold = (targetStyleBits & 1) != 0 ? 700 : 400;
        int slant = (targetStyleBits & 2) != 0 ? 1 : 0;
        FontStyle target = new FontStyle(bold, slant);
        Font best = family.getFont(0);
        int bestDistance = styleDistance(target, best.getStyle());
        // Only a strictly smaller distance replaces the current best, so ties keep the earlier
        // font.
        for (int i = 1; i < family.getSize(); i++) {
            Font candidate = family.getFont(i);
            int distance = styleDistance(target, candidate.getStyle());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * A slant mismatch costs 2 and each full 100 of weight difference costs 1; against a 700
     * upright target, a 400 italic font scores 2 + 3 = 5, so a 400 upright font at 3 wins.
     */
    public static int styleDistance(FontStyle a, FontStyle b) {
        int dWeight = Math.abs(a.getWeight() - b.getWeight());
        int dSlant = a.getSlant() == b.getSlant() ? 0 : 2;
        return dSlant + (dWeight / 100);
    }
}
