/*
 * Records elapsed times into an ElapsedTimeStats by delegating to one of two private actions,
 * chosen by which constructor is used. One decodes two millisecond time fields from the message
 * and records their difference. The other records the transaction's own elapsed nanoseconds. Both
 * expose the stats to Stat visitors, so a statistics collector walking the actions finds them.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class ElapsedTimeStatisticAction extends DelegatingAction {

    @ConstructorProperties({"stats", "milliTimeField1", "milliTimeField2"})
    public ElapsedTimeStatisticAction(ElapsedTimeStats stats, String milliTimeField1, String milliTimeField2) {
        super(new TwoMilliTimeFields(stats, milliTimeField1, milliTimeField2));
    }
    @ConstructorProperties({"stats", "reset"})
    public ElapsedTimeStatisticAction(ElapsedTimeStats stats, boolean reset) {
        super(new ElapsedTime(stats,reset));
    }
	

	private static class ElapsedTime extends Action {
		private final ElapsedTimeStats stats;
		private final boolean reset;

		ElapsedTime(ElapsedTimeStats stat, boolean reset) {
			this.stats = stat;
			this.reset=reset;
		}
        @Override
        public void execute(Transaction txn) {
        	long elapsed;
        	// With reset set, the current System.nanoTime() is passed to elapsedNanos; otherwise
        	// the no-argument form is used.
        	if(reset) {
        		elapsed = ((ServerTransaction)txn).elapsedNanos(System.nanoTime());
        	} else {
        		elapsed = ((ServerTransaction)txn).elapsedNanos();
        	}
        	stats.addElapsedNanos(elapsed);
        }

        @Override
        public void accept(Stat.Visitor v) {
            // The base Action visits first, and then this action's stats are added.
            super.accept(v);
            v.visit(stats);
        }
	}
	
	private static class TwoMilliTimeFields extends Action {
		private final ElapsedTimeStats stats;
		private final String field1Name;
		private final String field2Name;
		
		private Field field1;
		private Field field2;

		TwoMilliTimeFields(ElapsedTimeStats stat, String name1, String name2) {
			this.stats = stat;
			this.field1Name = name1;
			this.field2Name = name2;
		}
		@Override
		public void start(StartContext ctx) throws Exception {
			super.start(ctx);
			// Fields are looked up by name at start; execute relies on them already being set.
			this.field1 = ctx.getMessageApiEncoding().api.getField(field1Name);
			this.field2 = ctx.getMessageApiEncoding().api.getField(field2Name);
		}
        @Override
        public void execute(Transaction txn) {
        	long t1, t2;
        	t1 = field1.decodeMilliTime(txn);
        	t2 = field2.decodeMilliTime(txn);
        	// The millisecond difference is converted to nanoseconds, so t1=1000 and t2=1250
        	// records 250,000,000 ns; a t2 earlier than t1 records a negative value.
        	stats.addElapsedNanos(TimeUnit.MILLISECONDS.toNanos(t2 - t1));
        }

        @Override
        public void accept(Stat.Visitor v) {
            // super.accept is not called here, so only stats is visited.
            v.visit(stats);
        }		
	}
}
