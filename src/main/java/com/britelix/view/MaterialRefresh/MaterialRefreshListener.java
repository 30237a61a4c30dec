/*
 * Declares the four callbacks a refresh layout reports to its owner: the two request callbacks
 * receive the layout itself, while the two finish callbacks take no arguments.
 */
package com.britelix.view.MaterialRefresh;

/**
 * Callbacks of {@link MaterialRefreshLayout}: a pull down asks for a refresh, a pull up at the
 * bottom asks for more; the finish calls report that the layout has left those states.
 */
public interface MaterialRefreshListener {
    void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout);

    void onFinishRefresh();

    void onFinishRefreshLoadMore();
}
