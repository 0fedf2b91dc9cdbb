package com.solvirio.topplaces.objects;

/**
 * 最近搜寻的地点类，继承Place类。
 */
public class RecentPlace extends Place {

}
