package com.solvirio.topplaces.objects;

/**
 * 收藏地点类，继承Place类。
 */
public class SavedPlace extends Place {

}
