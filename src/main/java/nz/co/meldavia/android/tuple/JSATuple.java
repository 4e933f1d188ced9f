/*
 * Holds two values fixed at construction; the fields are final, though the objects they refer to
 * may still change.
 */
package nz.co.meldavia.android.tuple;

/**
 * An immutable pair of values.
 */
public class JSATuple<A, B> {

    protected final A mA;
    protected final B mB;

    public JSATuple(A a, B b) {
        mA = a;
        mB = b;
    }

    public A getA() {
        return mA;
    }

    public B getB() {
        return mB;
    }
}
