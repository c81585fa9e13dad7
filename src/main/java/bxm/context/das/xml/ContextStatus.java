/*
 * Constants for normal, line-comment, block-comment and quoted states, with ready and end steps.
 */
package bxm.context.das.xml;

public enum ContextStatus {
    ST_NORMAL_READY, ST_NORMAL, ST_LINE_COMMENT_READY, ST_LINE_COMMENT, ST_BLOCK_COMMENT_READY, ST_BLOCK_COMMENT, ST_BLOCK_COMMENT_END, ST_QUOTE, ST_DOUBLE_QUOTE;
}
