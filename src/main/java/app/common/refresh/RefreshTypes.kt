package app.common.refresh

/** The refresh layout as its listeners see it (SmartRefreshLayout's own type). */
typealias RefreshLayoutHolder = com.scwang.smart.refresh.layout.api.RefreshLayout

/** A pull-to-refresh and load-more listener (SmartRefreshLayout's own type). */
typealias RefreshListener = com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
