package com.torlelin.ide.code;

public class Result3<T, U, O> {
    public final T t;
    public final U u;
    public final O o;

    public Result3(T t, U u, O v) {
        this.t = t;
        this.u = u;
        this.o = v;
    }
}
