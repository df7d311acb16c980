/*
 * Collects long ids through visit, acceptPair or addValue into a 64-slot buffer, dropping ids
 * whose high 32 bits equal prefix; each full buffer becomes a run in levels, kept in descending
 * size order and merged pairwise by mergeLevel. Once more than 0x20000 ids are pending, all runs
 * are merged and moved into a file-backed BTreeVSet, which then takes later runs directly.
 * traverse or traverseCurrent ends collection and hands every id to a NodeVisitor.
 */
package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.IllegalDataServerAccessException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.ds.index.btree.BTreeVSet;
import com.britelin.util.adt.LongArray;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;

/**
 * Collects node ids into sorted runs that are merged as they grow; once too
 * many ids are pending, the ids are moved into a file based B-tree set.
 */
class LongSetCollector implements Visitor
{
	/**
	 * Ids whose masked high 32 bits equal this value are skipped on the collecting path; the
	 * delegating path forwards them anyway.
	 */
	final long					prefix;		
	
	/**
	 * Number of ids held in levels; merges subtract both inputs and add back the merged size,
	 * since duplicates collapse.
	 */
	int							pendingCount ;
	
	LongArray					buffer		= new LongArray (64);
	LongArray[]					levels		= new LongArray[16];
	int							levelCount;
	
	BTreeVSet					tree			;
	PDOMCollectionSource		source			;		
	Index.NodeVisitor	delegate 		;
	/**
	 * While true, acceptPair, visit and addValue forward each id to delegate instead of collecting
	 * it; it is set only around the tree walk.
	 */
	boolean						delegating		;
	 
	LongSetCollector (long prefix)
	{
		this.prefix = prefix ;
	}
	 
	LongSetCollector (PDOMCollectionSource source, Index.NodeVisitor delegate, long prefix)
	{
		this.source = source ;
		this.delegate = delegate ;
		this.prefix = prefix ;
	}
	
	/**
	 * Last appended id; ids arriving in ascending order are appended, anything else goes through
	 * binsert. Reset after each flush of the buffer.
	 */
	long				lastValue		= Long.MIN_VALUE ;
	
	public final boolean acceptPair (Object key, Object value)
	{
		long l = ((Long) value).longValue() ;
		
		if (delegating)
		{
			delegate.visit (source, l);
			return false ;
		}					
		
		if ((l & 0xffffffff00000000L) != prefix)
		{
			if (l > lastValue)
			{
				buffer.append (l) ;
				lastValue = l ;
			}
			else
				buffer.binsert (l) ;
			
			// A full buffer of 64 becomes a run, and a fresh buffer starts the next one.
			if (buffer.size () == 64)
			{
				addSorted (buffer) ;
				buffer = new LongArray (64) ;
				lastValue = Long.MIN_VALUE ;
			}
		}
		return false ;
	}	
	
	public final boolean visit (Object o)
	{
		long l = ((Long) o).longValue() ;
		
		if (delegating)
		{
			delegate.visit (source, l);
			return false ;
		}					
		
		if ((l & 0xffffffff00000000L) != prefix)
		{
			if (l > lastValue)
			{
				buffer.append (l) ;
				lastValue = l ;
			}
			else
				buffer.binsert (l) ;
			
			if (buffer.size () == 64)
			{
				addSorted (buffer) ;
				buffer = new LongArray (64) ;
				lastValue = Long.MIN_VALUE ;
			}
		}
		return false ;
	}	
	
	public final boolean addValue (long l)
	{
		if (delegating)
		{
			delegate.visit (source, l);
			return false ;
		}					
		
		if ((l & 0xffffffff00000000L) != prefix)
		{
			if (l > lastValue)
			{
				buffer.append (l) ;
				lastValue = l ;
			}
			else
				buffer.binsert (l) ;
			
			if (buffer.size () == 64)
			{
				addSorted (buffer) ;
				buffer = new LongArray (64) ;
				lastValue = Long.MIN_VALUE ;
			}
		}
		
		return false;
	}						
	
	final void traverse (PDOMCollectionSource source, Index.NodeVisitor visitor)
	{
		// Flush the partial buffer, then drop it, so collection must be over before this call.
		if (buffer.size () > 0)
			addSorted (buffer) ;
		
		buffer = null ;

		while (levelCount > 1)
			mergeLevel () ;
			
		if (tree != null)
		{
			this.source = source ;
			this.delegate = visitor ;
			
			// A visitor that also implements Visitor may take the whole tree at once; returning
			// true skips the per-id walk and leaves the tree filled.
			if (visitor instanceof Visitor)
				if (((Visitor) visitor).visit (tree))
					return ;
			
			// The tree walk calls back acceptPair or visit on this object, which forward ids while
			// delegating is set; finally clears the flag even if the visitor throws.
			delegating = true ;
			try
			{
				tree.accept (null, null, this) ;
				tree.removeAll () ;
			}
			finally
			{
				delegating = false ;
			}
		}
		else
		{
			while (levelCount > 1)
				mergeLevel () ;
			
			LongArray v = levels[0] ;
			if (v != null)
			{
				if (visitor instanceof Visitor)
					if (((Visitor) visitor).visit (v))
						return ;
				
				for (int i = 0, n = v.size() ; i < n ; i++)
					visitor.visit (source, v.getLong(i)) ;
			}
		}
	}		

	/**
	 * Same as traverse, but uses the source and delegate given to the constructor.
	 */
	final void traverseCurrent ()
	{
		if (buffer.size () > 0)
			addSorted (buffer) ;
		
		buffer = null ;

		while (levelCount > 1)
			mergeLevel () ;
			
		if (tree != null)
		{
			if (delegate instanceof Visitor)
				if (((Visitor) delegate).visit (tree))
					return ;
			
			try
			{
				delegating = true ;
				tree.accept (null, null, this) ;
				tree.removeAll () ;
			}
			finally
			{
				delegating = false ;
			}
		}
		else
		{
			while (levelCount > 1)
				mergeLevel () ;
			
			LongArray v = levels[0] ;
			if (v != null)
			{
				if (delegate instanceof Visitor)
					if (((Visitor) delegate).visit (v))
						return ;
				
				for (int i = 0, n = v.size() ; i < n ; i++)
					delegate.visit (source, v.getLong(i)) ;
			}
		}
	}		

	final void addSorted (LongArray v)
	{
		int c = v.size() ;
		if (tree != null)
		{
			for (int i = 0 ; i < c ; i++)
				tree.insert (v.get(i));
		}
		else
		{		
			// All 16 slots are taken, so two runs are merged first to free one.
			if (levelCount == 16)
				mergeLevel () ;
			pendingCount += c ;

			// too many ids in memory: move everything into a file based B-tree
			if (pendingCount > 0x20000)
			{
				if (tree == null)
					try
					{
						final DataServer server = new FileDataServerFactory().create() ;
						tree = new BTreeVSet (server.allocate ("ix"), VType.UNSIGNED_LONG, (short) 512, false)
						{
							// Closes the data server once the tree is collected; close errors are
							// ignored.
							protected void finalize ()
							{
								super.finalize() ;
								try { server.close () ; } catch (DataServerException e) { } catch (IllegalDataServerAccessException e) {}
							}
						} ;
					}
					catch (DataServerException e) {}
				
				// Merge every run, v included, into levels[0]; if the server could not be created,
				// tree stays null and that single run stays in memory.
				levels[levelCount++] = v ;
				while (levelCount > 1)
					mergeLevel () ;
				pendingCount = 0 ;
				
				if (tree != null)
				{
					LongArray a = levels[0] ;
					levels[0] = null ;
					for (int i = 0, n = a.size() ; i < n ; i++)
						tree.insert (a.get(i));
					// All ids now live in the tree, and later runs go straight to it at the top of
					// addSorted.
					levelCount = 0 ;
				}						
			}
			else
			{
				levels[levelCount] = v ;
				bubbleLevel (levelCount++) ;
			}
		}		
	}	
			
	// merges the two neighbouring runs whose sizes differ least
	final void mergeLevel ()
	{
		// Runs are in descending size, so d is never negative and 0 is the best possible value,
		// which stops the scan. Example: sizes 256,128,64,64 give d=0 at i=2, so the two 64-runs
		// merge.
		int m = Integer.MAX_VALUE ;
		int h = -1 ;
		for (int i = levelCount - 2 ; i >= 0 && m > 0 ; i--)
		{
			int d = levels[i].size() - levels[i + 1].size() ;
			if (d < m)
			{
				m = d ;
				h = i ;
			}						
		}
		
		if (h < 0)
			return ;
		
		pendingCount -= levels[h].size () + levels[h + 1].size () ;
		levels[h] = mergeSorted (levels[h], levels[h + 1]) ;
		pendingCount += levels[h].size () ;
		
		// Close the gap left by levels[h+1]; when h is 14 there is nothing after the pair to
		// shift.
		if (h < 14)
			System.arraycopy (levels, h + 2, levels, h + 1, levelCount - h - 2) ;
		
		levels[--levelCount] = null ;
		
		// The merged run may now be larger than its left neighbour, so move it forward.
		bubbleLevel (h) ;
	}		

	// keeps the runs ordered by descending size
	final void bubbleLevel (int i)
	{
		while (i > 0 && levels[i].size() > levels[i - 1].size())
		{
			LongArray f = levels[--i] ;
			levels[i] = levels[i + 1] ;
			levels[i + 1] = f ;
		}
	}
	
	/**
	 * Merges two sorted runs into a new array, writing a value found in both only once, so the
	 * size can fall below s1+s2; e.g. [1,3,5] and [3,4] give [1,3,4,5]. An empty input returns the
	 * other argument itself.
	 */
	public static final LongArray mergeSorted (final LongArray l1, final LongArray l2)
	{
		final int s1 = l1.size () ;
		if (s1 == 0)
			return l2 ;
		final int s2 = l2.size () ;
		if (s2 == 0)
			return l1 ;
		long vv[] = new long[s1 + s2] ;

		// Disjoint ranges are simply concatenated, lower run first.
		if (l1.getLong(s1 - 1) < l2.getLong (0))
		{				
			System.arraycopy (l1.array(), 0, vv, 0, s1) ;
			System.arraycopy (l2.array(), 0, vv, s1, s2) ;
			return new LongArray (vv, s1 + s2) ;
		}
		else
			if (l2.getLong(s2 - 1) < l1.getLong(0))
			{				
				System.arraycopy (l2.array(), 0, vv, 0, s2) ;
				System.arraycopy (l1.array(), 0, vv, s2, s1) ;
				return new LongArray (vv, s1 + s2) ;
			}
		
		int i1 = 0 ;
		int i2 = 0 ;
		int o = 0 ;
		
		do
		{
			long i, j ;
			
			i = l1.getLong(i1) ;
			j = l2.getLong(i2) ;
			if (i < j)
			{
				vv[o++] = i ;
				i1++ ;
			}
			else
				if (i > j)
				{
					vv[o++] = j ;
					i2++ ;
				}
				else
				{
					vv[o++] = i ;
					i1++ ;
					i2++ ;
				}
		}
		while (i1 < s1 && i2 < s2) ;
		
		while (i1 < s1)
			vv[o++] = l1.getLong(i1++) ;
		while (i2 < s2)
			vv[o++] = l2.getLong(i2++) ;
		return new LongArray (vv, o) ;
	}		
}
