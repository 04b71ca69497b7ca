package android.databinding;

/**
 * Stand-in for generated code: the app's binding component, which the data binding compiler
 * writes into every app that uses the library. It would hold getters for the app's binding
 * adapters, and this app has none.
 */
public interface DataBindingComponent {
}
