package com.telsatia.lib.widget;

/**
 * A library popup that finds its views and wires them up in init().
 */
public interface IYGDialog {
    void init();
}
