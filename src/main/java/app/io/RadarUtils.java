package app.io;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import app.band.IntRange;
import app.status.DeviceStatus;
import app.profile.Profile;
import app.radar.model.Band;
import app.radar.model.Direction;
import app.radar.model.SweepDefinition;
import app.ui.ArrowState;
import com.talvero.R;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// Static utility helpers shared across the app.
public abstract class RadarUtils {

    // ── Unit conversion ──────────────────────────────────────────────────────

    // Miles → km, clamped to 255.
    public static int milesToKm(int miles) {
        // Only the low 8 bits of the input are used, so 300 is read as 44. The result is floored
        // and capped at 255, e.g. 100 mi gives 160 km and 200 mi gives 321, which is capped to
        // 255.
        int km = (int) Math.floor((double) (miles & 0xFF) * 1.6093);
        return km <= 255 ? km : 255;
    }

    // km → miles, clamped to 255.
    public static int kmToMiles(int km) {
        // Only the low 8 bits of the input are used. The result is rounded and capped at 255, e.g.
        // 160 km gives round(99.42), which is 99 mi.
        int miles = (int) Math.round((double) (km & 0xFF) * 0.6214);
        return miles <= 255 ? miles : 255;
    }

    // ── LED / arrow state ────────────────────────────────────────────────────

    // Derives the arrow indicator state for the given direction from the
    // device status.
    public static ArrowState getLedStatus(Direction direction, DeviceStatus status) {
        // An arrow that is not enabled is always OFF, whatever its solid flag says. An enabled
        // arrow that is not solid is reported as BLINKING.
        boolean active;
        boolean solid;

        switch (direction) {
            case Front:
                active = status.isFrontArrowEnabled();
                solid  = status.isFrontArrowSolid();
                if (active) {
                    return solid ? ArrowState.ON : ArrowState.BLINKING;
                }
                break;

            case Side:
                active = status.isSideArrowEnabled();
                solid  = status.isSideArrowSolid();
                if (active) {
                    return solid ? ArrowState.ON : ArrowState.BLINKING;
                }
                break;

            case Rear:
                active = status.isRearArrowEnabled();
                solid  = status.isRearArrowSolid();
                if (active) {
                    return solid ? ArrowState.ON : ArrowState.BLINKING;
                }
                break;
        }

        // A disabled arrow for any of the three directions also ends up here.
        return ArrowState.OFF;
    }

    // ── Sweep description helpers ────────────────────────────────────────────

    // Formats a list of bad sweep indexes as a human-readable string.
    public static final String describeBadSweeps(Context context, int[] indices, int count) {
        final String debug_string;

        // Select case
        switch (Math.max(count, 0)) {
            case 0: // Zero or negative case
                debug_string = "No bad sweeps";
                break;
            case 1: // One case
                // Like the list branch below, this passes the 1-based sweep number.
                debug_string = context.getString(R.string.mark_bad_sweep, indices[0] + 1);
                break;
            default: // Make a list out of the sweeps affected
                final StringBuilder builder = new StringBuilder();
                // count must not exceed indices.length. Two entries give "1 and 2", and three give
                // "1, 2 and 3", all 1-based.
                for(int i = 0; i < count; i++) {
                    // Append the 1-based sweep number with its separator
                    if(i == 0)
                        builder.append(indices[i] + 1);
                    else if(i < count - 1)
                        builder.append(String.format(", %d", indices[i] + 1));
                    else
                        builder.append(String.format(" and %d",indices[i] + 1));
                }
                debug_string = context.getString(R.string.mark_bad_sweeps, builder.toString());
                break;
        }
        return debug_string;
    }

    // ── Band / intent helpers ────────────────────────────────────────────────

    // Extracts the Band enum from a report intent, defaulting to Invalid.
    public static Band getBandFromIntent(Intent intent) {
        // The stored ordinal is used directly as an array index. A value outside Band.values()
        // throws, and only a missing extra falls back to Invalid.
        return Band.values()[
                intent.getIntExtra("EXTRA_BAND", Band.Invalid.ordinal())];
    }

    // Infers the radar band from the low end of a frequency range.
    public static Band getBandForFrequency(IntRange range) {
        Band band;
        // Thresholds are checked from highest to lowest, so each band takes the range above its
        // floor and below the next one, e.g. a low of 24000 gives K. Anything under 10000 is
        // Invalid.
        if (30000 <= range.low) {
            band = Band.Ka;
        } else if (20000 <= range.low) {
            band = Band.K;
        } else if (12000 <= range.low) {
            band = Band.Ku;
        } else if (10000 <= range.low) {
            band = Band.X;
        } else {
            band = Band.Invalid;
        }
        return band;
    }

    // ── Cursor helpers ───────────────────────────────────────────────────────

    // Cursor — wraps an integer 1/0 column as a boolean.
    public static final boolean getBooleanColumn(Cursor cursor, int columnIndex) {
        // Any positive value counts as true, while zero and negative values count as false.
        return cursor.getInt(columnIndex) > 0;
    }
    public static final boolean getBooleanColumnByName(Cursor cursor, String columnName) {
        // getColumnIndex returns -1 for an unknown name, and getInt with -1 is then left to the
        // cursor to handle.
        return cursor.getInt(cursor.getColumnIndex(columnName)) > 0;
    }

    // ── Frequency input parser ───────────────────────────────────────────────

    // Parses a text field (or its hint when the field is blank) as a number
    // scaled by 1000. Returns -1 when the text can't be parsed and 0 when the
    // field is blank and has no hint.
    public static final int parseFrequencyInput(EditText editText) {
        String raw = editText.getText().toString();
        if (raw.isEmpty()) {
            // A blank field falls back to its hint, so a shown placeholder value is parsed as if
            // it had been typed.
            CharSequence coded = editText.getHint();
            if (coded == null) {
                return 0;
            }
            raw = coded.toString();
        }
        int freq;
        try {
            // The value is scaled by 1000 and truncated toward zero, e.g. "24.15" gives 24150.
            // Values too large for an int saturate at Integer.MAX_VALUE.
            freq = (int) (Float.parseFloat(raw) * 1000);
        } catch (NumberFormatException e) {
            freq = -1;
        }
        return freq;
    }

    // ── Profile extra retrieval ──────────────────────────────────────────────

    // Retrieves the Profile extra from either the saved instance state bundle
    // or the launching intent. The instance state takes priority.
    public static Profile getProfileExtra(Intent intent, Bundle savedState) {
        if (savedState != null) {
            // The saved state takes priority, so a profile restored after recreation wins over the
            // one in the launch intent.
            Profile profile = savedState.getParcelable("com.talvero.controllers.profile.EXTRA_PROFILE");
            if (null != profile) {
                return profile;
            }
        }
        return intent.getParcelableExtra("com.talvero.controllers.profile.EXTRA_PROFILE");
    }

    // ── Permission helpers ───────────────────────────────────────────────────

    // Returns the list of Android permissions required for Bluetooth scanning,
    // version-appropriate for the current API level.
    public static String[] getRequiredPermissions() {
        // From Android 12 (S), scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older releases
        // need fine location instead. This list must match hasRequiredPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    android.Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        return new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    // ── Geometry helpers ─────────────────────────────────────────────────────

    // Scales rectInner against the rect bounds; rectInner is modified in place
    // and returned.
    public static final RectF fitRectInside(RectF rectInner, RectF rect) {
        float scale;
        float calculated;

        // The width fit is tried first. If scaling to the container width keeps the height inside
        // the bounds, that scale is used.
        scale = rect.width() / rectInner.width();
        calculated = rectInner.height() * scale;
        if (calculated <= rect.height()) {
            // The offsets are centered using the scaled inner size, and the new width and
            // height come from the scaled values.
            float left = rect.left;

            float top = rect.top + (rect.height() - calculated) / 2.0f;

            rectInner.set(left,
                    top,
                    left + rect.width(),
                    top + calculated);
            return rectInner;
        }

        // Otherwise the rect is fit to the container height. Here the scaled width is truncated to
        // a whole number.
        scale = rect.height() / rectInner.height();
        calculated = (int) (rectInner.width() * scale);
        float left = rect.left + (rect.width() - calculated) / 2.0f;
        float top = rect.top;
        rectInner.set(left,
                top,
                left + calculated,
                top + rect.height());
        return rectInner;
    }

    // ── TextView text resolution ─────────────────────────────────────────────

    // Returns the typed text if non-empty, otherwise falls back to the hint.
    public static final CharSequence getTextOrHint(TextView view) {
        String typed = view.getText().toString();
        if (!typed.isEmpty()) {
            return typed;
        }
        CharSequence hint = view.getHint();
        // With no hint, the empty typed string is returned, so the result is never null.
        return hint != null ? hint.toString() : typed;
    }

    // ── Permission checking ──────────────────────────────────────────────────

    // Returns true if all required Bluetooth scan permissions are granted.
    public static final boolean hasRequiredPermissions(Context context) {
        // This must check the same set that getRequiredPermissions returns, or a request could be
        // skipped or repeated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isPermissionGranted(android.Manifest.permission.BLUETOOTH_SCAN, context)
                    && isPermissionGranted(android.Manifest.permission.BLUETOOTH_CONNECT, context);
        }
        return isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION, context);
    }

    public static final boolean isPermissionGranted(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNullOrEmpty(String status) {
        return null == status || status.isEmpty();
    }

    public static final boolean areNotificationsDisabled(Context context) {
        // Only Android 13 (TIRAMISU) and later report disabled here. Earlier releases, or a
        // missing manager, always give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                return !notificationManager.areNotificationsEnabled();
            }
        }
        return false;
    }

    // Counts ranges that are not unset.
    public static int countUnmuted(List<IntRange> sweepRanges) {
        int count = 0;
        for (int i = 0, n = sweepRanges.size(); i < n; i++) {
            // A null element throws here, whereas filterUnmuted skips nulls.
            if (!sweepRanges.get(i).isUnset()) count++;
        }
        return count;
    }

    // Filters null and unset entries from a sweep list.
    public static List<IntRange> filterUnmuted(List<IntRange> sweepRanges) {
        List<IntRange> filtered = new ArrayList<>();
        for (int i = 0; i < sweepRanges.size(); i++) {
            IntRange intRange = sweepRanges.get(i);
            if (null != intRange && !intRange.isUnset()) {
                filtered.add(intRange);
            }
        }
        return filtered;
    }

    // Deep-clones the ranges of a list of SweepDefinition.
    public static ArrayList<IntRange> cloneSweeps(List<SweepDefinition> sweepDefinitions) {
        ArrayList<IntRange> cloned = new ArrayList<>();
        for (int i = 0, n = sweepDefinitions.size(); i < n; i++) {
            // Each range is cloned, so later edits to the result do not reach the definitions.
            cloned.add(sweepDefinitions.get(i).range.clone());
        }
        return cloned;
    }

    // Wraps a list of sweep ranges as non-muted SweepDefinition entries.
    public static List<SweepDefinition> wrapAsEntries(List<IntRange> sweepRanges) {
        List<SweepDefinition> entries = new ArrayList<>();
        for (int i = 0; i < sweepRanges.size(); i++) {
            // The list position becomes each entry's index, and every entry is created with the
            // flag false.
            entries.add(new SweepDefinition(i, false, sweepRanges.get(i)));
        }
        return entries;
    }

    // Returns the indexes of set app ranges that have no containing range
    // in the V1 sweep list.
    public static final int[] findUnmatchedIndexes(List<IntRange> appFilteredRanges, List<IntRange> v1Ranges) {
        // Results are collected into a buffer sized to the input, then trimmed to the real count.
        // The returned indexes point into appFilteredRanges, and unset entries are never reported.
        int[] unmatchedTmp = new int[appFilteredRanges.size()];
        int unmatchedCount = 0;
        for (int i = 0; i < appFilteredRanges.size(); i++) {
            IntRange appRange = appFilteredRanges.get(i);
            if (appRange.isUnset()) continue;
            boolean matched = false;
            for (int j = 0; j < v1Ranges.size(); j++) {
                if (v1Ranges.get(j).containsRange(appRange)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) unmatchedTmp[unmatchedCount++] = i;
        }
        int[] unmatchedIndexes = new int[unmatchedCount];
        System.arraycopy(unmatchedTmp, 0, unmatchedIndexes, 0, unmatchedCount);
        return unmatchedIndexes;
    }
}
