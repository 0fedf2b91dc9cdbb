package com.solvirio.topplaces.objects;

/**
 * 已有评论的地点类，继承Place类。
 */
public class ReviewedPlace extends Place {

}
