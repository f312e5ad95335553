/*
 * Runnable posted to the UI thread by CitySelector.DelayedSearch that re-issues the deferred
 * search with its stored type.
 */
package talmelia.pro.library;

class DelayedSearchRunnable implements Runnable
{
    final CitySelector.DelayedSearch parent;
    
    DelayedSearchRunnable(CitySelector.DelayedSearch parent) 
    { 
            this.parent = parent;
    }
    
    @Override
    public void run()
    {
            parent.selector.startSearch(parent.searchType);
    }
}
