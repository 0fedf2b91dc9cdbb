package com.solvirio.topplaces.more.listfilter;

/**
 * Implemented by the list screen so the side index bar can jump the list to the first entry of a
 * tapped letter.
 */
public interface IIndexBarFilter {

    /**
     * 根据右侧IndexBar index来过滤列表的方法
     * @param letterPosition 手指位置在屏幕高度中的百分比;
     * @param position 首字母在列表中第一次出现的列表项。
     */
    void filterList(float letterPosition, int position, String letter);
}
