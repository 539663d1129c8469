// Stand-in for the interface that the data binding compiler (not available here) generates in each
// app; ViewDataBinding's constructors name it. No binding adapters are used, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
