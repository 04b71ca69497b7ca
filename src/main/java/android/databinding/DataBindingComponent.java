package android.databinding;

/**
 * The app's binding component, which the data binding compiler writes into every app that uses
 * the library: it would hold getters for the app's binding adapters, and this app has none.
 */
public interface DataBindingComponent {
}
