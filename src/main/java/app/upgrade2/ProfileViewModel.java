package app.upgrade2;

import androidx.databinding.ObservableField;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ProfileViewModel extends ViewModel {
    public final ObservableField<String> url;

    public ProfileViewModel(final String url){
        this.url = new ObservableField<>(url);
    }


    /**
     * Creates ProfileViewModel with a constructor argument, which the default provider cannot do;
     * the same url is passed to every model it creates.
     */
    public static class Factory implements ViewModelProvider.Factory{
        public final String url;
        public Factory(final String url){
            this.url = url;
        }
        @Override
        public ViewModel create(Class modelClass) {
            return new ProfileViewModel(url);
        }
    }
}
