package kd.ai.cvp.entity;

/**
 * F7选择结果，页面缓存 <pageId>_returnEntity
 */
public class TieShowF7ResultVO extends TieShowF7VO {
}
