/*
 * Subclass of EntryActivity that adds nothing; all behaviour comes from its parent.
 */
package com.ixsator.hgsg.wxapi;

public class WXEntryActivity extends EntryActivity{
}
