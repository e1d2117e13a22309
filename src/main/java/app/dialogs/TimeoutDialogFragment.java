/*
 * Extends the alert dialog with a timeout value in its arguments, which TimeoutBuilder writes next
 * to the usual alert keys. TimeoutBuilder overrides each inherited setter only to return its own
 * type, so a chain such as setTitle followed by setTimeoutMillis stays on TimeoutBuilder. Its
 * build creates a TimeoutDialogFragment instead of a plain alert fragment. When the fragment
 * stops, any callbacks queued on its handler are removed.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;

public class TimeoutDialogFragment extends AlertDialogFragment {
    public Handler handler;

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // the timeout is read here but not acted on
        args.getLong("DIALOG_TIMEOUT_MILLIS", -1);
    }

    @Override
    public void onStop() {
        super.onStop();
        Handler handler = this.handler;
        if (handler != null) {
            // Passing null removes every pending message and runnable on the handler, so nothing
            // queued runs after the dialog stops.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static class TimeoutBuilder extends AlertDialogBuilder {
        /**
         * -1 is the default. buildBundle always writes this value, so a fragment built here never
         * falls back to getLong's default.
         */
        public long timeoutMillis = -1;

        public TimeoutBuilder(Context context) {
            super(context);
        }

        @Override
        public TimeoutBuilder setPositiveButton(String positiveText) {
            super.setPositiveButton(positiveText);
            return this;
        }

        public TimeoutBuilder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        @Override
        public TimeoutBuilder setTitleRes(int rid) {
            super.setTitleRes(rid);
            return this;
        }

        @Override
        public TimeoutBuilder setTitle(String title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public AlertDialogFragment build() {
            TimeoutDialogFragment dialogFragment = new TimeoutDialogFragment();
            Bundle arguments = buildBundle();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        @Override
        public Bundle buildBundle() {
            // The parent writes all the alert keys first, and then the timeout is added.
            final Bundle args = super.buildBundle();
            args.putLong("DIALOG_TIMEOUT_MILLIS", timeoutMillis);
            return args;
        }

        @Override
        public AlertDialogFragment show(FragmentManager fm, String name) {
            // This calls the overridden build, so the fragment that is shown is a
            // TimeoutDialogFragment.
            AlertDialogFragment dialogFragment = build();
            dialogFragment.show(fm, name);
            return dialogFragment;
        }

        @Override
        public TimeoutBuilder setDialogBundle(Bundle bundle) {
            super.setDialogBundle(bundle);
            return this;
        }

        @Override
        public TimeoutBuilder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            return this;
        }

        @Override
        public TimeoutBuilder setIconId(int iconId) {
            super.setIconId(iconId);
            return this;
        }

        @Override
        public TimeoutBuilder setMessageRes(int rid) {
            super.setMessageRes(rid);
            return this;
        }

        @Override
        public TimeoutBuilder setMessageFormat(int rid, Object... args) {
            super.setMessageFormat(rid, args);
            return this;
        }

        @Override
        public TimeoutBuilder setMessage(String message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public TimeoutBuilder setNegativeButtonRes(int rid) {
            super.setNegativeButtonRes(rid);
            return this;
        }

        @Override
        public TimeoutBuilder setNeutralButtonRes(int rid) {
            super.setNeutralButtonRes(rid);
            return this;
        }

        @Override
        public TimeoutBuilder setParcelable(Parcelable parcelable) {
            super.setParcelable(parcelable);
            return this;
        }

        @Override
        public TimeoutBuilder setPositiveButtonRes(int rid) {
            super.setPositiveButtonRes(rid);
            return this;
        }
    }
}
