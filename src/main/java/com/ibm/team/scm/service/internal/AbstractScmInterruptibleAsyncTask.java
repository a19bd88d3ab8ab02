package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IInterruptibleAsynchronousTask;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;

public abstract class AbstractScmInterruptibleAsyncTask extends AbstractAutoScheduledTask  implements IInterruptibleAsynchronousTask {
	
	public abstract class RepairRunnable  {
		protected RepairRunnable() {
			super();
		}
		

		/**
		 * Repair the database.  All actions of this method should perform within a managed
		 * transaction context.
		 * 
		 * @param mediator a mediator for running a query against the database
		 * @param writer a place to send informative, non-error logging messages
		 * @throws Throwable if anything fails
		 */
		public abstract void run(final RdbRepositoryDataMediator mediator, final PrintWriter writer) throws Throwable;

	}
	
	/**
	 * Set by stopExecuting and cleared again when runTask's finally block ends, so one stop
	 * request affects only the run in progress.
	 */
	private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
	private final AtomicReference<Statement> currentStatement = new AtomicReference<Statement>(null);
	/**
	 * Ten seconds in milliseconds, used both as the kill delay reported to the scheduler and as
	 * the bound for waitForExit.
	 */
	private final static int WAIT_TIMEOUT=10000; //10 seconds
	private Thread runningThread = null;
	private final Object lock = new Object();
	
	public static class LoggingWriter extends Writer {
		//Collects written characters and sends every completed line
		//to the given log at info level.
		final StringBuilder b = new StringBuilder();
		final Log log;
		public LoggingWriter(final Log log) {
			this.log = log;
		}
		
		public void close() throws IOException {
			//closing this writer has no effect
			
		}

		public void flush() throws IOException {
			//lines are logged as soon as they are complete, so there is nothing to flush
		}

		public void write(int c) throws IOException {
			b.append((char)c);
			if(c=='\n'){
				logLines();
			}
		}
		

		/**
		 * Only newlines inside the written range trigger logging; logLines then logs every
		 * complete line in the buffer.
		 */
		public void write(String str, int off, int len) throws IOException {
			b.append(str,off,off+len);
			int idx = str.indexOf('\n', off);
			if(idx!=-1 && idx<off+len){
				logLines();
			}
		}

		/**
		 * One logLines call handles every newline in the buffer, so scanning stops at the first
		 * newline found.
		 */
		public void write(char[] cbuf, int off, int len) throws IOException {
			b.append(cbuf,off,len);
			for(int j=off,i=0;i<len;i++,j++){
				if(cbuf[j]=='\n'){
					logLines();
					return;
				}
			}
		}
		private void logLines(){
			final String str = b.toString();
			int lastIdx=0;
			int idx;
			while( (idx=str.indexOf('\n',lastIdx))!=-1){
				final String nextLine = str.substring(lastIdx, idx);
				lastIdx = idx+1;
				log.info(nextLine);
			}
			// Keeps only the unterminated tail. For "a\nb" lastIdx is 2, so "a" is logged and "b"
			// stays buffered.
			b.delete(0,lastIdx);
		}
		
	}
	
	/**
	 * run an interruptible task
	 * @param runnable the repair to run
	 * @param repairID the key recorded in the repository properties once the repair has completed
	 * @param txnService
	 * @param cancelled receives whether the task was cancelled
	 * @return whether the repair is done
	 * @throws TeamRepositoryException
	 */
	protected boolean runTask(final RepairRunnable runnable, final String repairID, final IInternalTransactionService txnService, final boolean[] cancelled) throws TeamRepositoryException {
		// Runs the repair once per repairID. Returns false when the run was cancelled, so the
		// caller knows the repair is still pending.
		return txnService.runInTransaction(false, new IRepositoryRunnable<Boolean>() {

			public Boolean run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {

				final RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
				boolean done = true;
				
				final RepositoryQueryRewriter rewriter = new RepositoryQueryRewriter(new Schema[] { getService(IPersistentMappingService.class).getSchema() });
				final RepoProperties properties = new RepoProperties(rewriter, mediator.getTxConnection());
				
				// The repair is skipped when repairID is already recorded; done stays true in that
				// case.
				if (!properties.containsKey(repairID)) {
					//send the repair's output to the task log
					final PrintWriter pw = new PrintWriter(new LoggingWriter(getLog()));
					boolean completed = false;
					try {
						synchronized (lock) {
							// Publishing the running thread lets stopExecuting wait on it or
							// interrupt it.
							runningThread = Thread.currentThread();
						}
						cancelled[0] = cancelRequested.get();
						
						if (!cancelled[0]) {
							runnable.run(mediator, pw);
							// The flag is read again after the run, so a cancel during the run
							// leaves the repair unrecorded.
							cancelled[0] = cancelRequested.get();

							completed = !cancelled[0];
						}

					} catch (TeamRepositoryException e) {
						throw e;
					} catch (RuntimeException e) {
						throw e;
					} catch (Error e) {
						throw e;
					} catch (Throwable e) {
						// Checked throwables other than TeamRepositoryException are wrapped;
						// runtime exceptions and errors pass through unchanged.
						throw new TeamRepositoryException(e.getMessage(), e);
					} finally {
						currentStatement.set(null);
						// Reads the final cancel state and resets the flag to false atomically, so
						// a request that arrives in between is not lost.
						do {
							cancelled[0] = cancelRequested.get();
						} while (!cancelRequested.weakCompareAndSet(cancelled[0], false));
						synchronized (lock) {
							runningThread = null;
							// Wakes stopExecuting, which is waiting in waitForExit for
							// runningThread to become null.
							lock.notifyAll();
						}
					}

					if (completed) {
						properties.put(repairID, Boolean.TRUE.toString());
					} else {
						done = false;
					}
				}
				return done;
			}
		});
	}

	/*
	 * Retrieve a reference to cancellationsignal.
	 * This can be used as follows:
	 * <code>
	 * 	//rdbMediator is a reference to the RdbRepositoryDataMediator within a transaction, 
	 *  //and obtained from the runnable passed to TransactionService.runInTransaction
	 * 
	 * 	try {
	 * 		Statement stmt  = rdbMediator.getTxConnection().createStatement();
	 * 		getStatementReference().set(stmt);
	 * 		//Now, when this class is stopped is this statement is in an SQL call
	 * 		//it will be cancelled and a SQLException will be thrown
	 *  } finally {
	 *     getStatementReference().set(null); //Once this concludes, the statement cannot be interrupted
	 *  }
	 *  </code>
	 *  
	 * Once the statement has concluded in an uninterrupted state, you can check
	 * the value of the CancellationSignal (by doing a {@link AtomicBoolean#get()})
	 * to see if you should bail out of the current action
	 * @return the cancellation flag
	 */
	protected AtomicBoolean getCancellationSignal() {
		return cancelRequested;
	}
	
	/**
	 * You can optionally set a reference to a java.sql.Statement 
	 * that is currently being used
	 * so that the stopExecuting call
	 * can cancel longrunning statements.  Subsequently, if it is cancelled because by the stopExecuting() 
	 * method, a SQLException will be thrown 
	 * 
	 * If you can catch that SQLException and check if the cancellation signal is set, you can exit
	 * your task in a controlled fashion. 
	 * 
	 * Please note that, by design, if you call anything on the statement (e.g. a ResultSet) the statement
	 * can be cancelled (or can NPE). Therefore, make sure you set this reference to null once the statement
	 * has reached a uninterruptible state.
	 * 
	 * @return a thread-safe reference to the java.sql.Statement 
	 * that is currently being used.  
	 * 
	 */
	protected AtomicReference<Statement> getStatementReference() {
		return currentStatement;
	}
	
	
	
	/**
	 * Escalates in steps: set the flag and wait, then cancel the current statement and wait, then
	 * interrupt the worker thread.
	 */
	public void stopExecuting() {
		//set the cancellation flag in case the worker thread is not currently in a statement
		cancelRequested.set(true);
		if (waitForExit()) {
			return;
		}
		
		//if needed, cancel the current statement
		final Statement stmt = currentStatement.get();
		if (stmt != null) {
			try {
				stmt.cancel();
				if (waitForExit()) {
					return;
				}
			} catch (Throwable e) {
				//ignore anything exception from cancel() and drop through to terminate the thread
			}
		}
		
		//finally, interrupt the thread if we have one
		Thread t = null;
		synchronized (lock) {
			t = runningThread;
		}
		if (t!=null) {
			t.interrupt();
		}
	}
	
	public int shouldKillAfter() {
		return WAIT_TIMEOUT;
	}
	
	/**
	 * Returns true once no task thread is running, or if this thread is interrupted while waiting
	 * (the interrupt status is restored). Returns false when the wait runs out.
	 */
	private boolean waitForExit() {
		final long waitStart = System.nanoTime();
		int toWait = WAIT_TIMEOUT;
		synchronized (lock) {
			while (runningThread != null) {
				try {
					lock.wait(toWait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return true;
				}
				// The elapsed time is in nanoseconds but WAIT_TIMEOUT is in milliseconds. This
				// comparison and the remaining-wait value mix the two units.
				long waited = System.nanoTime() - waitStart;
				if (waited > WAIT_TIMEOUT) {
					return false;
				} else {
					toWait = (int)(WAIT_TIMEOUT - waited);
				}
			}
			return true;
		}
	}
	

}
