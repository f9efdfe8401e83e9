/*
 * Offers a fresh StackTraceCompacter from create(), and one shared instance, built once when the
 * class loads, from getInstance().
 */
package com.telmerex.util.exceptions.compacter.factory;

import com.telmerex.util.exceptions.compacter.impl.StackTraceCompacter;

/**
 * Stack trace compacter factory object.
 */
public class CompacterFactory
{

    private static final StackTraceCompacter INSTANCE = create();


    public static StackTraceCompacter create()
    {
        return new StackTraceCompacter();
    }

    public static StackTraceCompacter getInstance()
    {
        return INSTANCE;
    }

}
