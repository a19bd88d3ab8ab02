package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Utility class that can be used to merge two ordered lists. The lists are merged as
 * iterators.
 * 
 */
public class Merger {

	/**
	 * This interface is used to get the next max number of items. {@link ScmIterator#next(int)} will not be called if
	 * {@link #hasNext(int)}, with the same max, returns <code>false</code>.
	 * 
	 * 
	 * @param <T> the type of the iterated items
	 */
	public interface ScmIterator<T> {
		public final static int MAX_ITEMS_PER_REQUEST = 2048;

		public boolean hasNext(int max) throws TeamRepositoryException;

		public T next(int max) throws TeamRepositoryException;

		/**
		 * Close this iterator
		 * 
		 * @throws TeamRepositoryException
		 */
		public void close() throws TeamRepositoryException;
	}

	/**
	 * An interface to signal that hasNext(max) will return false once the max number of items have been page
	 * through.
	 * 
	 * 
	 * @param <T>
	 */
	public interface ScmPagedIterator<T> extends ScmIterator<T> {
		/**
		 * The iterator allows us to query items in multiple pages. This function returns <code>true</code> if there are
		 * more pages of items. Once this method returns true, the owner of this paged iterator can update the max value
		 * and call {@link #hasNext(int)} to learn where there are items in the new page
		 * 
		 * @param max
		 * @return <code>true</code> if there are more pages of values
		 * @throws TeamRepositoryException
		 */
		public boolean pageHasNext(int max) throws TeamRepositoryException;
	}

	/**
	 * A class for providing {@link ScmIterator} objects.
	 * 
	 * 
	 * @param <T>
	 */
	public interface ScmIteratorProvider<T> {
		/**
		 * Get a new scm iterator instance.
		 * 
		 * @return
		 * @throws TeamRepositoryException
		 */
		public ScmIterator<T> getScmIterator() throws TeamRepositoryException;
	}

	/**
	 * An ScmIterator that when hasNext is called will provide an iterator encompassing the next batch of items from a
	 * iterator. Each batch is queried with at most {@link ScmIterator#MAX_ITEMS_PER_REQUEST} items at a time.
	 * 
	 * 
	 * @param <T>
	 */
	public static abstract class BatchingScmIterator<T> implements ScmIterator<T> {
		protected ScmIterator<T>	iterator	= null;
		protected T					lastItem	= null;

		/**
		 * @param item the next object to start iterating from or <code>null</code> if we should start at the beginning
		 * @return the new iterator to use
		 */
		protected abstract ScmIterator<T> getIterator(final T item) throws TeamRepositoryException;

		@Override
		public boolean hasNext(final int max) throws TeamRepositoryException {
			if (iterator != null) {
				// Each batch is probed with the fixed per-request size whatever max the caller
				// passes.
				if (iterator.hasNext(ScmIterator.MAX_ITEMS_PER_REQUEST)) {
					return true;
				}
				// lastItem is null only when the current batch returned nothing, so an empty batch
				// means the sequence is exhausted rather than a page to resume from.
				if (lastItem == null) {
					return false;
				}
			}
			if (iterator == null) {
				iterator = getIterator(null);
			} else {
				iterator.close();
				// The next batch resumes after the last item returned, and lastItem is cleared so
				// an empty follow-up batch ends iteration.
				iterator = getIterator(lastItem);
				lastItem = null;
			}
			if (iterator == null) {
				return false;
			}
			return iterator.hasNext(ScmIterator.MAX_ITEMS_PER_REQUEST);
		}

		@Override
		public T next(final int max) throws TeamRepositoryException {
			if (hasNext(max)) {
				// Remembered so the next batch can start from it once the current one runs dry.
				lastItem = iterator.next(max);
				return lastItem;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void close() throws TeamRepositoryException {
			if (iterator != null) {
				iterator.close();
			}
		}
	}

	/**
	 * A provider that chains together a list of iterator providers
	 * 
	 * 
	 */
	static class ChainedIteratorProvider<T> implements ScmIteratorProvider<T> {
		final ScmIteratorProvider<? extends T>[]	providers;

		public ChainedIteratorProvider(final ScmIteratorProvider<? extends T>[] iterators) {
			this.providers = iterators;
		}

		@Override
		public ScmIterator<T> getScmIterator() throws TeamRepositoryException {
			return new ScmIterator<T>() {
				private int			index				= 0;
				private ScmIterator	currentIterator	= null;

				@Override
				public boolean hasNext(final int max) throws TeamRepositoryException {
					while (true) {
						if (currentIterator == null) {
							// Providers are asked for iterators lazily and in order; each drained
							// iterator is closed before the next provider is used.
							if (index == providers.length) {
								return false;
							}
							currentIterator = providers[index].getScmIterator();
							++index;
						}
						if (currentIterator.hasNext(max)) {
							return true;
						}
						currentIterator.close();
						currentIterator = null;
					}
				}

				@Override
				public T next(final int max) throws TeamRepositoryException {
					if (!hasNext(max)) {
						throw new NoSuchElementException();
					}
					// Only valid right after hasNext returned true, which leaves currentIterator
					// positioned on a non-empty iterator.
					return (T)currentIterator.next(max);
				}

				@Override
				public void close() throws TeamRepositoryException {
					if (currentIterator != null) {
						currentIterator.close();
					}
				}
			};
		}
	}

	/**
	 * An empty iterator
	 */
	private static final ScmIterator<Object>	EMPTY_ITERATOR	= new ScmIterator<Object>() {
		@Override
		public boolean hasNext(final int max) throws TeamRepositoryException {
			return false;
		}

		@Override
		public Object next(final int max) throws TeamRepositoryException {
			throw new NoSuchElementException();
		}

		@Override
		public void close() throws TeamRepositoryException {
		}
	};

	/**
	 * An iterator that chains together a list of iterators
	 * 
	 * 
	 */
	private final static class ChainedIterator<T> implements ScmIterator<T> {
		private final ScmIterator<? extends T>[]	iterators;
		private int					idx;

		public ChainedIterator(final ScmIterator<? extends T>[] iterators) {
			this.iterators = iterators;
		}

		public boolean hasNext(final int max) throws TeamRepositoryException {
			while (idx != iterators.length) {
				final ScmIterator<? extends T> it = iterators[idx];
				if (it.hasNext(max)) {
					return true;
				}

				// Iterators are closed as soon as they are drained, so close() only needs to
				// handle those from idx onward.
				iterators[idx].close();
				idx++;
			}

			return false;
		}

		public T next(final int max) throws TeamRepositoryException {
			// Assumes hasNext was called first; otherwise idx may point past the end or at a
			// drained iterator.
			return iterators[idx].next(max);
		}

		public void close() throws TeamRepositoryException {
			for (int i = idx; i < iterators.length; i++) {
				iterators[i].close();
			}
		}
	}

	/**
	 * An iterator that has only one value, set at creation time
	 * 
	 * 
	 */
	private final static class SingletonIterator<T> implements ScmIterator<T> {
		private final T		o;

		private boolean	returned;

		public SingletonIterator(final T o) {
			this.o = o;
		}

		public boolean hasNext(final int max) throws TeamRepositoryException {
			return !returned;
		}

		public T next(final int max) throws TeamRepositoryException {
			if (returned) {
				throw new NoSuchElementException();
			}
			returned = true;

			return o;
		}

		public void close() throws TeamRepositoryException {
		}
	}

	/**
	 * An iterator that wraps an {@link Iterator}
	 * 
	 * 
	 * @param <T>
	 */
	private final static class IteratorWrapper<T> implements ScmIterator<T> {
		private final Iterator<? extends T>	it;

		public IteratorWrapper(final Iterator<? extends T> it) {
			this.it = it;
		}

		@Override
		public boolean hasNext(final int max) throws TeamRepositoryException {
			return it.hasNext();
		}

		@Override
		public T next(final int max) throws TeamRepositoryException {
			return it.next();
		}

		@Override
		public void close() throws TeamRepositoryException {
		}
	}

	/**
	 * @return an empty {@link ScmIterator}
	 */
	public static <T> ScmIterator<T> emptyIterator() {
		// One shared instance serves every element type; the cast is harmless because it never
		// returns an element.
		return (ScmIterator<T>)EMPTY_ITERATOR;
	}

	/**
	 * Chain {@link ScmIterator}s together
	 * 
	 * @param iterators
	 * @return
	 */
	public static <T> ScmIterator<T> chainIterators(final ScmIterator<? extends T>... iterators) {
		return new ChainedIterator<T>(iterators);
	}

	/**
	 * Chain {@link ScmIteratorProvider}s together
	 * 
	 * @param iterators
	 * @return
	 */
	public static <T> ScmIteratorProvider<T> chainIteratorProviders(final ScmIteratorProvider<? extends T>... iterators) {
		return new ChainedIteratorProvider<T>(iterators);
	}

	/**
	 * @param o
	 * @return a {@link ScmIterator} that only iterates over o
	 */
	public static <T> ScmIterator<T> singletonIterator(final T o) {
		return new SingletonIterator<T>(o);
	}

	/**
	 * @param it
	 * @return a {@link ScmIterator} that calls the corresponding methods on it
	 */
	public static <T> ScmIterator<T> wrap(final Iterator<? extends T> it) {
		return new IteratorWrapper<T>(it);
	}


	/**
	 * Add the remaining data to result
	 * 
	 * @param it
	 * @param result
	 * @throws TeamRepositoryException
	 * @returns <code>true</code> when it is done, <code>false</code> otherwise
	 */
	private static <T> boolean addRemaining(final ScmIterator<? extends T> it, final Collection<? super T> result, int max) throws TeamRepositoryException {

		if (!it.hasNext(max)) {
			return true;
		}

		boolean hasNext = true;

		// We use max - 1 because we want at least one more result that max for the current function
		while (hasNext && max > 1) {
			result.add(it.next(max));
			--max;
			hasNext = it.hasNext(max);
		}
		// Returns true only when the iterator had nothing left; stopping on the count leaves it
		// unfinished.
		return !hasNext;
	}

	/**
	 * The method merges two ordered iterators. The results are put into the {@link Collection} result.
	 * 
	 * @param it1
	 * @param it2
	 * @param c
	 * @param result
	 * @param max
	 * @return an array of two booleans, each corresponding to it1 and it2 respectively. A boolean is <code>true</code>
	 *         only if all elements from that iterator have been consumed and <code>false</code>, otherwise.
	 * @throws TeamRepositoryException
	 */
	public static <T> boolean[] merge(final ScmIterator<? extends T> it1, final ScmIterator<? extends T> it2, final Comparator<? super T> c,
			final Collection<? super T> result, int max) throws TeamRepositoryException {

		// Merge only guarantees progress when at least one item may be returned; zero or negative
		// max is rejected before either iterator is touched.
		if (max < 1) {
			throw new IllegalArgumentException();
		}

		// finished[0] is true if it1 has finished, false otherwise
		// finished[1] is true if it2 has finished, false otherwise
		final boolean[] finished = new boolean[2];

		// The limit is raised by one so the caller can see whether more than max items exist; with
		// max 10 the loops stop once 10 items are added, leaving one look-ahead. MAX_VALUE is left
		// as is to avoid overflow.
		if (max != Integer.MAX_VALUE) {
			++max;
		}

		try {

			if (!it1.hasNext(max)) {
				finished[0] = true;
				finished[1] = addRemaining(it2, result, max);
				return finished;
			}

			if (!it2.hasNext(max)) {
				finished[0] = addRemaining(it1, result, max);
				finished[1] = true;
				return finished;
			}

			{
				T o1 = it1.next(max);
				T o2 = it2.next(max);
				while (true) {
					// Ties take the item from it1 first, so equal items keep it1 before it2.
					if (c.compare(o1, o2) <= 0) {
						result.add(o1);
						--max;
						// The limit is reached; finished[0] reports whether it1 still had items,
						// and finished[1] stays false because o2 was taken but not added.
						if (max == 1) {
							finished[0] = !it1.hasNext(max);
							return finished;
						}

						if (!it1.hasNext(max)) {
							// o2 was already pulled from it2, so it must be added here or it would
							// be lost before the rest of it2 is drained.
							result.add(o2);
							finished[0] = true;
							--max;
							finished[1] = addRemaining(it2, result, max);
							return finished;
						}
						o1 = it1.next(max);
					} else {
						result.add(o2);
						--max;
						if (max == 1) {
							finished[1] = !it2.hasNext(max);
							return finished;
						}

						if (!it2.hasNext(max)) {
							// o1 was pulled from it1 earlier and has not been added yet, so it
							// goes in before the rest of it1.
							result.add(o1);
							--max;
							finished[0] = addRemaining(it1, result, max);
							finished[1] = true;
							return finished;
						}
						o2 = it2.next(max);
					}
				}
			}
		} finally {
			// Both iterators are closed on every return or exception; the nested finally still
			// closes it2 if closing it1 throws.
			try {
				it1.close();
			} finally {
				it2.close();
			}
		}
	}
}
