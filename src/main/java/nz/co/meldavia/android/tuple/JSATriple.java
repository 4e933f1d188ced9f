/*
 * Extends the pair with a third final value, read through getC.
 */
package nz.co.meldavia.android.tuple;

/**
 * An immutable triple of values.
 */
public class JSATriple<A, B, C> extends JSATuple<A, B> {

    protected final C mC;

    public JSATriple(A a, B b, C c) {
        super(a, b);
        mC = c;
    }

    public C getC() {
        return mC;
    }
}
