/*
 * Extends ListView so rows can be swiped sideways to reveal a menu, the list can be pulled down at
 * the top to refresh, and reaching the bottom can trigger a load-more footer. onTouchEvent locks
 * each gesture to one axis through updateMoveDirection, sends vertical drags to handleHeaderPull
 * and handleHeaderRelease, which move the integer headerState that updateHeaderState renders, and
 * forwards horizontal drags to the touched SwipeItemView. The list is its own scroll listener:
 * onScroll and checkFooterLoadMore choose the footer's loading or no-more text. Callers end loads
 * with finishFooterLoading and collapse the header with hideHeader or collapseHeader.
 */
package com.solnorix.swipemenulistview;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView creation with swipe menu.
 * 
 */
public class SwipeMenuListView extends ListView implements AbsListView.OnScrollListener {

    // Swipe states of the touched item.
    private static final int ITEM_STATE_IDLE = 0;
    private static final int ITEM_STATE_SWIPING = 1;
    private static final int ITEM_STATE_LIST_MOVING = 2;

    private Pager page;
    /**
     * Header phase as the code uses it: 0 shows release-to-refresh, 1 is a pull below the
     * threshold, 2 is refreshing and blocks further touches, 3 is collapsed and idle, and 4 makes
     * pull and release return early.
     */
    public int headerState;
    private LinearLayout footerView;
    private boolean footerRefreshEnabled = false;
    private boolean footerLoading = false;
    private boolean needRefresh;
    /**
     * Measured footer height; a bottom padding of minus this value hides the footer while no load
     * is running.
     */
    private int footerHeight;
    private HeaderRefreshListener headerRefreshListener;
    private FooterRefreshListener footerRefreshListener;

    protected void onInit( Context context ) {};
    protected void initAttrs( Context context, AttributeSet attrs, int defStyle ) {
    	onInit( context );
    };
    
    private Context context;
    private TextView footTextView;
    private ProgressBar footProgressBar;

    private RotateAnimation flipAnimation;

    private RotateAnimation closeAnimation;

    private boolean headerRefreshEnabled = false;    
    
    /**
     * Both slops start in dp and are converted to pixels once in init, so 5 becomes 5 dp worth of
     * pixels on the current display.
     */
    private int maxUpSlop = 5;
    private int horizontalSlop = 3;
    private int touchedPosition;
    /**
     * One of the ITEM_STATE_ values, reset to idle on each down event; once LIST_MOVING, the
     * gesture scrolls the list and cannot become a swipe.
     */
    private int swipeState;
    private SwipeItemView touchedItem;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener onSwipeListener;
    private MenuCreator menuCreator;
    private Interpolator closeInterpolator;
    private Interpolator openInterpolator;
    private float downX;
    private float downY;
    private String footerNoMoreText;
    private boolean footerNoMore = false;
    private int touchSlop = 1;
    /**
     * Axis locked for the current gesture; it stays fixed until an up event sets it back to NONE.
     */
    public MoveDir moveDir = MoveDir.NONE;
    
    
	HeaderView headerView;
	/**
	 * Accumulated absolute movement on each axis since the last down event, compared with
	 * touchSlop to pick the gesture's axis.
	 */
	float deltaX;
	float deltaY;
	float lastX2;
	float lastY;
	/**
	 * Y where the header pull started; pull distance is measured from here and divided by 3.
	 */
	private int startY;
	private int pointerId;
	private boolean headerTouchActive;
    

	public SwipeMenuListView(Context context) {
        super(context);
        init(context, null, 0 );
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    /**
     * Needs the header built by init, because loadPage writes the loading text into the header's
     * tips view.
     */
    public void setPage( Pager page ) {
    	this.page = page;
    	loadPage( ResourceIds.StringIds.loading_data, false );
    };

    private void init(Context context, AttributeSet attrs, int defStyle){
        
    	this.context = context;
        ViewConfiguration configuration = ViewConfiguration.get( getContext() );
        // The paging slop decides how much finger travel counts as a deliberate move before
        // updateMoveDirection locks an axis.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop( configuration );
        
        horizontalSlop = dpToPx( horizontalSlop );
        maxUpSlop = dpToPx( maxUpSlop );
        swipeState = ITEM_STATE_IDLE;
        
        // Header goes in before the footer so it sits above the adapter rows and becomes position
        // 0.
        initHeader( context, attrs, defStyle );
		initFooter( context );
        setOnScrollListener( this );
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wraps the caller's adapter so every row is built with a swipe menu; menus are filled by
        // menuCreator when one is set.
        super.setAdapter(new MenuAdapter(getContext(), adapter) {
            @Override
            public void createMenu(SwipeMenu menu) {
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
            }

            @Override
            public void onItemClick(MenuItem item, SwipeMenu menu, int index) {
                // A listener returning true keeps the menu open; otherwise the touched row's menu
                // is closed after the click.
                boolean flag = false;
                if (menuItemClickListener != null) {
                    flag = menuItemClickListener.onMenuItemClick(
                            item.getPosition(), menu, index);
                }
                if (touchedItem != null && !flag) {
                    touchedItem.closeMenu();
                }
            }
        });
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    public Interpolator getOpenInterpolator() {
        return openInterpolator;
    }

    public Interpolator getCloseInterpolator() {
        return closeInterpolator;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal = true;
        int action = ev.getAction();
        // No row is being tracked, so only header pulling and list scrolling apply here and the
        // event then goes to ListView unchanged.
        if( ev.getAction() != MotionEvent.ACTION_DOWN && touchedItem == null ) {
        	
        	switch( action ) {
        		case MotionEvent.ACTION_DOWN: 
        			resetTouch( ev );
        			onTouchDown( ev );  
        			break;
        		case MotionEvent.ACTION_UP:
        			if( moveDir == MoveDir.Y ) {
        				moveDir = MoveDir.NONE;
            			handleHeaderRelease( ev );
            		}
            		moveDir = MoveDir.NONE;
            		break;
        			
        		case MotionEvent.ACTION_MOVE:
        			updateMoveDirection( ev );  
        			if( moveDir == MoveDir.Y ) {
        				handleHeaderPull( ev );
        			}
        			break;
        			
        	}
        	
        	retVal = super.onTouchEvent(ev);
        	
        }
        else {
            switch( action ) {
                case MotionEvent.ACTION_DOWN:
                	
                	resetTouch( ev );
        			onTouchDown( ev ); 
        			
                    // The previous position is kept so that a touch on a row whose menu is already
                    // open continues that swipe instead of starting a new one.
                    int oldPos = touchedPosition;
                    downX = ev.getX();
                    downY = ev.getY();
                    
                    swipeState = ITEM_STATE_IDLE;
                    touchedPosition = pointToPosition( (int) ev.getX(), (int) ev.getY());

                    if (touchedPosition == oldPos && touchedItem != null
                            && touchedItem.isOpen()) {
                        swipeState = ITEM_STATE_SWIPING;
                        touchedItem.onSwipe(ev);
                        return retVal;
                    }

                    // If pointToPosition finds no row, the index falls outside the children,
                    // getChildAt yields null and no row is tracked.
                    View view = getChildAt( touchedPosition - getFirstVisiblePosition() );

                    // Touching a different row while one menu is open only closes that menu; the
                    // event goes straight to ListView and no new row is tracked.
                    if (touchedItem != null && touchedItem.isOpen()) {
                        touchedItem.closeMenu();
                        touchedItem = null;
                        return super.onTouchEvent(ev);
                    }
                    if (view instanceof SwipeItemView) {
                        touchedItem = (SwipeItemView) view;
                    } else {
                        touchedItem = null;
                    }
                    if (touchedItem != null) {
                        touchedItem.onSwipe(ev);
                    }
                    break;
                case MotionEvent.ACTION_UP:

                	// A vertical gesture ends as a header release, so swipe handling is skipped
                	// for it.
                	if( moveDir == MoveDir.Y ) {
                		moveDir = MoveDir.NONE;
            			handleHeaderRelease( ev );
            			break;
            		}
                	moveDir = MoveDir.NONE;
                	
                    if (swipeState == ITEM_STATE_SWIPING) {
                        if (touchedItem != null) {
                            touchedItem.onSwipe( ev );
                            // A menu that ended closed clears the tracked row, so onSwipeEnd then
                            // reports position -1.
                            if( !touchedItem.isOpen() ) {
                                touchedPosition = -1;
                                touchedItem = null;
                            }
                        }
                        if( onSwipeListener != null ) {
                            onSwipeListener.onSwipeEnd( touchedPosition );
                        }
                        // ListView receives a cancel instead of the up event so the swipe does not
                        // also register as a row click.
                        ev.setAction( MotionEvent.ACTION_CANCEL );
                        super.onTouchEvent(ev);
                        return retVal;
                    }
                    
                    break;
                case MotionEvent.ACTION_MOVE:
                	
                	updateMoveDirection( ev );
                	if( moveDir == MoveDir.Y ) {
                		handleHeaderPull( ev );
            			break;
            		}
                    
                    float dy = Math.abs((ev.getY() - downY));
                    float dx = Math.abs((ev.getX() - downX));
                    if (swipeState == ITEM_STATE_SWIPING) {
                        if (touchedItem != null) {
                            touchedItem.onSwipe( ev );
                        }
                        // Clearing the selector state stops the row from staying highlighted as
                        // pressed while it slides.
                        getSelector().setState( new int[]{0} );
                        ev.setAction( MotionEvent.ACTION_CANCEL );
                        super.onTouchEvent( ev );
                        return retVal;
                    } else if (swipeState == ITEM_STATE_IDLE ) {
                        // Vertical travel beyond maxUpSlop is checked first, so a diagonal drag
                        // that passes both slops scrolls the list rather than swiping the row.
                        if (Math.abs(dy) > maxUpSlop) {
                            swipeState = ITEM_STATE_LIST_MOVING;
                            break;
                        }
                        if (dx > horizontalSlop) {
                            swipeState = ITEM_STATE_SWIPING;
                            if( onSwipeListener != null ) {
                                onSwipeListener.onSwipeStart( touchedPosition );
                            }
                        }
                    }
                    
                    break;
            }
            retVal = super.onTouchEvent(ev);
        }
        
        return retVal;
        
    }

    /**
     * Converts using the display density; at a density of 2.0, 5 dp gives 10 pixels, truncated to
     * an int.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp, 
                getContext().getResources().getDisplayMetrics() 
        );
    }

    public void setMenuCreator(MenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.menuItemClickListener = onMenuItemClickListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }
    
    public interface OnSwipeListener {
        public void onSwipeStart(int position);
        public void onSwipeEnd( int position );
    }
    
    public void setFooterNoMoreDataString(String string) {
    	footerNoMoreText = string;
    }
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last adapter position is on screen. totalItemCount includes the header and footer
		// views, so more than 2 means at least one real row.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount > 0) { 
            // The content is longer than the screen, so reaching the end can start a footer load.
            if ( totalItemCount > visibleItemCount) {
            	checkFooterLoadMore();
            } else if( !footerRefreshEnabled && totalItemCount > 2 && !footerNoMore ) {
				/*If the total number of items actually available is less than or equal to the number of items
				 * that is displayed, and the footer-refresh is not set, it shows no-more view in the footer-View.*/
				footerNoMore = true;
				footerView.setPadding(0, dpToPx( 10 ), 0, dpToPx( 15 ) );
				if (TextUtils.isEmpty(footerNoMoreText)) {
					footTextView.setText( context.getString( ResourceIds.StringIds.no_more_data ) );
				} else {
					footTextView.setText( footerNoMoreText ); 
				}
				footProgressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	void checkFooterLoadMore () {
		// getCount includes the header and footer, so the last visible position equals getCount()
		// - 1 only when the footer itself is on screen.
		if (getLastVisiblePosition() == getCount() - 1 && !footerLoading && footerRefreshEnabled ) {
			// Zero padding shows the footer, which initFooter hid with negative padding, before
			// the listener is told to load.
			footerView.setPadding(0, 0, 0, 0);
			
			// footerLoading blocks further loads until finishFooterLoading, since onScroll repeats
			// while the footer stays visible.
			footerLoading = true; 
			footerNoMore = false;
			if( footerRefreshListener != null ) {
				footerRefreshListener.onFooterRefresh();
			}
		
			footTextView.setText( context.getString( ResourceIds.StringIds.loading_data ) );
			footProgressBar.setVisibility( View.VISIBLE );
		} else if (getLastVisiblePosition() == getCount() - 1 && !footerLoading  && !footerRefreshEnabled && !footerNoMore ) {
			/*If the last item is visible and the footer-refresh is not set,
			 * it shows no-more view in the footer-View.*/
			footerNoMore = true;
			// The fixed 10 dp top and 15 dp bottom padding shows the footer as a no-more label
			// rather than hiding it.
			footerView.setPadding(0, dpToPx( 10 ), 0, dpToPx( 15 ) );
			if (TextUtils.isEmpty(footerNoMoreText)) {
				footTextView.setText( context.getString( ResourceIds.StringIds.no_more_data ) ); 
			} else {
				footTextView.setText( footerNoMoreText ); 
			}
			footProgressBar.setVisibility( View.GONE );
		}
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {

		super.setOnScrollListener( l );
	} 
	
	public void finishFooterLoading() {
		// Hiding again with negative padding and clearing footerLoading lets the next scroll to
		// the bottom start another load.
		footerView.setPadding(0, 0, 0, footerHeight*-1);
		footerLoading = false;
	}
	
	private void initFooter( Context context ) {
		// Inflated with no parent, so measureView below supplies layout params before measuring.
		footerView = (LinearLayout) LayoutInflater.from( context ).inflate( ResourceIds.LayoutIds.listview_foot, null );

		footProgressBar = (ProgressBar) footerView.findViewById( ResourceIds.IdResources.foot_progress );
		footTextView = (TextView) footerView.findViewById( ResourceIds.IdResources.foot_promt );
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		footerView.getMeasuredWidth();
		
		// A negative bottom padding equal to the measured height pulls the footer out of sight
		// until a load begins.
		footerView.setPadding(0, 0, 0, footerHeight * -1);
		footerView.invalidate();

		// Added as a non-selectable footer, so it cannot be chosen as a row.
		addFooterView(footerView, null, false);
	}
	
	private void initHeader( Context context, AttributeSet attrs, int defStyle ) {

		// Runs the subclass hooks first; a headerView assigned in onInit is kept, and a default
		// HeaderView is built only when none was set.
		initAttrs(context, attrs, defStyle); 
		if (this.headerView == null) {
			this.headerView = new HeaderView( context ); 
		}

		addHeaderView( headerView, null, false );
		setOnScrollListener( this );

		this.flipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,  
				RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(250);
		flipAnimation.setFillAfter(true);

		this.closeAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
		closeAnimation.setInterpolator(new LinearInterpolator());
		closeAnimation.setDuration(200);
		closeAnimation.setFillAfter(true);

		// The header starts collapsed, so the first pull goes from state 3 to state 1.
		this.headerState = 3;
	}
	
	/**
	 * Measures a detached view to learn its natural size: height is exact only when the layout
	 * params give a positive height, and otherwise unconstrained so the content decides it.
	 */
	public static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A zero parent spec with zero padding leaves the width unconstrained for MATCH_PARENT or
		// WRAP_CONTENT params.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0 , p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	/**
	 * Set the listener that will receive notifications every time the list
	 * scrolls to the bottom.
	 */
	public void setOnFooterRefreshListener(FooterRefreshListener l) {
		footerRefreshListener = l;
		// Setting a listener also turns footer loading on, so checkFooterLoadMore starts loads
		// instead of showing the no-more text.
		footerRefreshEnabled = true; 
	}

	/**
	 * Set the listener that will receive notifications every time the header
	 * is pulled down far enough and released.
	 */
	public void setOnHeaderRefreshListener( HeaderRefreshListener l ) {
		headerRefreshListener = l;
		headerRefreshEnabled = true;
	}
    
	public void onTouchDown(MotionEvent event) {
		
        // Touches are ignored while refreshing so a new press cannot restart the pull measurement.
        if (headerState == 2) return;                
        
		// The down position becomes the origin for the pull distance computed in handleHeaderPull.
		if( pointerId == 0 ) {
			headerTouchActive = true;
			startY = (int)event.getY();
		}
	}
	
	public void handleHeaderRelease( MotionEvent event ) {
		
		// Only two transitions happen on release: 1 goes to 3, collapsing a pull that was too
		// short, and 0 goes to 2, starting a refresh. State 1 is checked before state 0, so one
		// release never takes both.
		if ( headerState == 2) return;
	        	       
        if( headerState != 2 && headerState != 4 ) {
            if( headerState == 3 ) {}
        
            if( headerState == 1 ) {
                headerState = 3;
                updateHeaderState();
            }
        
            if( headerState == 0 ){
                headerState = 2;
                updateHeaderState();
                onHeaderRefreshStart();
            }
        }
       
        // Clearing the flag makes the next pull set a new startY instead of reusing this gesture's
        // origin.
        headerTouchActive = false;      
        needRefresh = false;
   
	}
	
	public void handleHeaderPull( MotionEvent event ) {
		
		if(!headerRefreshEnabled) return;
		
		int firstvisibleitem = this.getFirstVisiblePosition();
		// Pulling works only while the header is the first visible item, that is, when the list is
		// scrolled to the top.
		if (firstvisibleitem > 0) return; 

		int y = (int)event.getY();

		if( headerState == 2 ) return;

		if( !headerTouchActive && pointerId == 0 ) {
			headerTouchActive = true;
			startY = y;
		} 
		
		
		if (headerState == 2 || !headerTouchActive)
        {                
    		return;
        }  
        
        if (headerState == 4)
        {                
    		return;
        }         
        
		// The checks below run in order, so one event can move the state twice, for example from 3
		// to 1, before the padding is set.
		if( headerState == 0 ) {
			setSelection(0);

			// Finger travel is divided by 3 before it is compared with the threshold: with a
			// threshold of 80, a drag of 300 pixels gives 100 and moves state 1 to 0, while 150
			// pixels gives 50 and stays in 1.
			if( (y - startY)/3 < headerView.pullThreshold && y - startY > 0) { 
	    		headerState = 1;
		    	updateHeaderState();
			} else if( y - startY <= 0 ) { 
		    	headerState = 3;
			    updateHeaderState();
			}
		}
		
		if( headerState == 1 ) { 
			if( (y - startY)/3 >= headerView.pullThreshold ) {
				headerState = 0;
				needRefresh = true;
				updateHeaderState();
			} else if( y - startY <= 0 ) {
				headerState = 3;
				updateHeaderState();
			}
		}
		
		if ( headerState == 3 ) { 
			if( y - startY > 0 ) {
				headerState = 1;
				updateHeaderState();
			}
		}      

		if( headerState == 1 ) {
			// The header slides in with the pull: with a threshold of 80 and a drag of 120 pixels,
			// the top padding is -80 + 40 = -40, so half of that height is still hidden.
			headerView.setPadding( 0, headerView.pullThreshold * -1 + ((y - startY)/3), 0, 0);   
		}
		if( headerState == 0 ) {
			// Past the threshold the padding turns positive: a drag of 300 with a threshold of 80
			// gives 100 - 80 = 20 pixels of space above the header.
			headerView.setPadding( 0, (y - startY)/3 - headerView.pullThreshold, 0, 0);
		}       
	}
	
	
	/**
	 * Shows the UI for the current headerState; callers set headerState first and then call this
	 * method.
	 */
	private void updateHeaderState() {
		
		switch ( headerState ) {

			case 0: 
				headerView.tipsTextView.setVisibility( View.VISIBLE );
				headerView.tipsTextView.setText( context.getString( ResourceIds.StringIds.release_to_refresh ) ); 
				break;

			case 1: 
				headerView.tipsTextView.setVisibility( View.VISIBLE ); 
				if( needRefresh ) {
					needRefresh = false;
					headerView.tipsTextView.setText( context.getString( ResourceIds.StringIds.pull_to_refresh ) );
				} else {
					headerView.tipsTextView.setText( context.getString( ResourceIds.StringIds.pull_to_refresh ) );
				}  
				break;

			case 2: 
				// Entering the refreshing state swaps the tips text and starts the header's
				// loading animation.
				loadPage( ResourceIds.StringIds.refreshing, true );
			    headerView.startLoadingAnimation();
			    break;

			case 3: 
				// The collapsed state stops any loading animation and resets the text, but it does
				// not change the header's padding.
				headerView.stopLoadingAnimation();
				headerView.hideArrow();
				headerView.tipsTextView.setText( context.getString( ResourceIds.StringIds.pull_to_refresh ) );
				break;
		}
	}
	
	private void loadPage( int stringResId, boolean animate ) {
		
		headerView.showTips();
		headerView.tipsTextView.setText( context.getString( stringResId ) );
		
	}
	
    
    public void collapseHeader() {
        headerState = 3;
        updateHeaderState();    
    }
    
	private void onHeaderRefreshStart() {
		// Clearing footerNoMore lets the footer show a no-more or loading state again once the
		// refreshed content is scrolled.
		footerNoMore = false;		
		if( headerRefreshListener != null ) {		
			headerRefreshListener.onHeaderRefresh();
		}
	}
	
	public void hideHeader() {		
	    headerState = 3;
	    updateHeaderState();
	}

	public void finishFooterRefresh() {
		finishFooterLoading();
	}
	
	/**
	 * Enabling takes effect only after a header listener has been set; disabling also collapses
	 * the header.
	 */
	public void setHeaderRefreshEnalbe(boolean enable) {
	    if(enable) {
	        if(headerRefreshListener != null) {
	            headerRefreshEnabled = enable;
	        }
	    } else {
	        headerRefreshEnabled = enable;
	        hideHeader();
	    }
	}
	
	/**
	 * Enabling takes effect only after a footer listener has been set; disabling also hides the
	 * footer and clears footerLoading.
	 */
	public void setRefreshFooterEnable(boolean enable){
	    if(enable) {
	        if(footerRefreshListener != null) {
	            footerRefreshEnabled = enable;
	        }
	    } else {
	        footerRefreshEnabled = enable;
	        finishFooterRefresh();
	    }
	}
	
	private void updateMoveDirection( MotionEvent event ) {
		
		float x = event.getX();
		float y = event.getY();
		// Travel is summed as absolute steps, so moving back and forth still counts toward the
		// slop.
		deltaX += Math.abs( x - lastX2 );
		deltaY += Math.abs( y - lastY );
		lastX2 = x;
		lastY = y;
		// The axis locks once either sum passes touchSlop and is never changed mid-gesture: with a
		// slop of 5, a step of (2, 6) locks Y.
		if( deltaX > touchSlop || deltaY > touchSlop ) {
			if( deltaX > deltaY ) {
				if( moveDir == MoveDir.NONE )
					moveDir = MoveDir.X;
			}
			else {
				if( moveDir == MoveDir.NONE )
					moveDir = MoveDir.Y;
			}
		}
	}

	private void resetTouch(MotionEvent event) {
		
		// Restarts the sums at the down point so updateMoveDirection measures only this gesture.
		deltaX = 0;
		deltaY = 0;
		lastX2 = event.getX();
		lastY = event.getY();
	}
    
    /**
     * Set the string content of the listview's content when listview is empty.
     * @param defaultString
     */
	public void setEmpty( String defaultString ) {
		// The empty view is added to this list's parent, so the list must already be attached to a
		// ViewGroup. It starts GONE, and setEmptyView then toggles it with the adapter's
		// emptiness.
		TextView mEmptyView = new TextView( context );
		mEmptyView.setLayoutParams( new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
        mEmptyView.setText( defaultString );
        mEmptyView.setGravity( Gravity.CENTER );
        mEmptyView.setVisibility( View.GONE );
        ((ViewGroup) getParent()).addView( mEmptyView );
        setEmptyView( mEmptyView ); 
        return;
	}  
	
    public interface OnMenuItemClickListener {
        public boolean onMenuItemClick( int position, SwipeMenu menu, int index );
    }
    
    public void setFootTextViewVisibility( int visibility ) {
        footTextView.setVisibility( visibility );
    }

}
