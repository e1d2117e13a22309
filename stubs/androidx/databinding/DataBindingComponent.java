// Small working replacement for the data-binding runtime interface of the same name. The app
// declares no binding adapters of its own, so the component has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
