/*
 * The string a strategy hands to the controller, rendered as name=value; within this package it is
 * created only through the three static factories.
 */
package com.torlelin.image.agent.appium.backend.locator;

import java.util.Objects;

public class ResolvedLocator {


    private final LocatorType kind;
    public final String name;
    public final String value;

    private ResolvedLocator(LocatorType kind, String value){
        this.kind = kind;
        this.value = value;
        // Every kind other than CSS is named "xpath", including kinds that come from
        // ofLocatorSpec.
        this.name = kind == LocatorType.CSS? "css" : "xpath";
    }

    public String toLocatorString(){
        return name + "=" + value;
    }

    static ResolvedLocator ofXpath(String v){return new ResolvedLocator(LocatorType.XPATH,v);}
    static ResolvedLocator ofCss(String v){return new ResolvedLocator(LocatorType.CSS,v);}
    /**
     * Keeps the client's own type, so a CSS spec gets the css name with its raw value, without the
     * quoting that ofCss callers add.
     */
    static ResolvedLocator ofLocatorSpec(final Locator s){return new ResolvedLocator(s.type,s.value);}

    /**
     * Equality compares only the rendered string, so two kinds with the same name and value count
     * as equal.
     */
    @Override public boolean equals(Object o){
        if(this == o){
            return true;
        }

        if(o == null || getClass() != o.getClass()){
            return false;
        }
        final ResolvedLocator that = (ResolvedLocator)o;
        return Objects.equals(toLocatorString(),that.toLocatorString());
    }
}
