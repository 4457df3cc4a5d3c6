package com.syvotia.ide.componentpack;

/**
 * Implementations add a component library and its palette entries through the given MainPanel.
 */
public interface ActionHandler {
    /**
     * add library to IDE
     * @param mainPanel
     */
    public void addLibrary(MainPanel mainPanel);
    /**
     * 将组件添加到IDE的构件面板中
     * @param mainPanel 
     */
    public void addComponentPalette(MainPanel mainPanel);
}
