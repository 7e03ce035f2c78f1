/*
 * API implements this by reading the weakly held pager and map at each call, so once the pager is
 * gone pages and ids come back null or absent and state requests are dropped.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPage;

import com.google.common.base.Optional;
import com.taldatra.app.util.Enums.DetailTypeEnum;

/**
 * What the app asks of the link between the map and the detail pager: the selected page and
 * object, the page of a given object, and the sheet's state.
 */
public interface APIif {

    BottomSheetPage getSelectedPage();

    Optional<Long> getSelectedId();

    Optional<BottomSheetPage> getPageForIdIfExists(long id, DetailTypeEnum type);

    int getBottomSheetState();

    void setBottomSheetState(int state);
}
