package com.torlelin.image.agent.appium.backend.locator;

import java.util.Objects;

public class Locator2 {


    private final LocatorType kind;
    public final String name;
    public final String value;

    private Locator2(LocatorType kind, String value){
        this.kind = kind;
        this.value = value;
        // Every kind other than CSS is named "xpath", including kinds that come from
        // ofLocatorSpec.
        this.name = kind == LocatorType.CSS? "css" : "xpath";
    }

    public String toLocatorString(){
        return name + "=" + value;
    }

    static Locator2 ofXpath(String v){return new Locator2(LocatorType.XPATH,v);}
    static Locator2 ofCss(String v){return new Locator2(LocatorType.CSS,v);}
    static Locator2 ofLocatorSpec(final Locator s){return new Locator2(s.type,s.value);}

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
        final Locator2 that = (Locator2)o;
        return Objects.equals(toLocatorString(),that.toLocatorString());
    }
}
