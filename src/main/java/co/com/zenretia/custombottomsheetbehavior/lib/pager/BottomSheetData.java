package co.com.zenretia.custombottomsheetbehavior.lib.pager;

/**
 * The data one page of the detail pager shows; the page casts it to its own type in setUI.
 */
public interface BottomSheetData {
}
