package app.upgrade2;

import state.StringState;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ProfileViewModel extends ViewModel {
    public final StringState state;

    public ProfileViewModel(final String field){
        state = new StringState(field);
    }


    /**
     * Creates ProfileViewModel with a constructor argument, which the default provider cannot do;
     * the same key is passed to every model it creates.
     */
    public static class Factory implements ViewModelProvider.Factory{
        public final String key;
        public Factory(final String k){
            this.key = k;
        }
        @Override
        public ViewModel create(Class modelClass) {
            return new ProfileViewModel(key);
        }
    }
}
