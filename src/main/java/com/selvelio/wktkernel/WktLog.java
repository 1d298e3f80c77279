/*
 * Prints begin and end markers for a function to standard output, each prefixed with a class name.
 */
package com.selvelio.wktkernel;

class WktLog {

    public WktLog(String class_name)
    {
        this.className = class_name;
    }

    public void BeginLog(String function)
    {
        // The name is kept for EndLog, so a nested BeginLog overwrites it, and EndLog before any
        // BeginLog prints null.
        this.function = function;
        String log = className + ": Begin " + function;
        System.out.println(log);
    }

    public void EndLog()
    {
        String log = className + ": End " + function;
        System.out.println(log);
    }

    private String className;
    private String function;


}
