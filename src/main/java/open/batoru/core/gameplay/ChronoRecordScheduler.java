/*
 * Keeps time-limited records, optionally tied to a card, and expires them as the game clock
 * advances. tick passes the turn player, phase and phase-end flag to each record; a record whose
 * duration reports expiry fires its expire handlers once and is then removed and disposed. Added
 * handlers fire once when a record is scheduled. The erase methods force expiry of a card's
 * records, filtered by protection or by alias; forceExpire reaches the scheduler through the
 * current game.
 */
package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Disposable;
import open.batoru.core.Game;

public class ChronoRecordScheduler implements Disposable {
	
	private final List<ChronoRecord> records = new ArrayList<>();
	
	/**
	 * Ticks every chrono record, removing and disposing the expired ones
	 */
	public void tick(Game.GamePlayerRole roleTurnPlayer,
			GameConst.GamePhase currentPhase, boolean isPhaseEnd) {
		// Iterates over a copy so handlers that add or remove records during the loop don't break
		// iteration.
		ArrayList<ChronoRecord> cacheRecords = new ArrayList<>(records);
		ArrayList<ChronoRecord> cacheToBeRemoved = new ArrayList<>();
		
		for(var record: cacheRecords) {
			if(!record.tick(roleTurnPlayer, currentPhase, isPhaseEnd)) {
				cacheToBeRemoved.add(record);
			}
		}
		
		records.removeAll(cacheToBeRemoved);
		// Disposal after removing from scheduler
		for(var record: cacheToBeRemoved) {
			record.dispose();
		}
	}
	
	/**
	 * A null record is ignored; added handlers run once and are cleared, so re-adding the record
	 * does not rerun them.
	 */
	public void addChronoRecord(ChronoRecord record) {
		if(record != null) {
			records.add(record);
			record.getOnChronoRecordAddedHandlersList().forEach(ChronoRecord.ChronoRecordHandler::handle);
			record.getOnChronoRecordAddedHandlersList().clear();
		}
	}
	
	private void removeChronoRecord(ChronoRecord record) {
		records.remove(record);
	}
	
	private boolean hasChronoRecord(ChronoRecord record) {
		return records.contains(record);
	}
	
	/**
	 * Cards are matched by identity, so a null card matches records without a source; isSafe true
	 * spares protected records, false erases all of the card's records.
	 */
	public void eraseChronoRecords(CardIndex cardIndex, boolean isSafe) {
		ArrayList<ChronoRecord> cacheRecords = new ArrayList<>(records);
		ArrayList<ChronoRecord> cacheToBeRemoved = new ArrayList<>();
		
		for(var record: cacheRecords)
			if(record.getSourceCardIndex() == cardIndex && (!isSafe || !record.isProtected())) {
				// Expire handlers fire here, before the record is disposed below.
				record.forceExpire();
				cacheToBeRemoved.add(record);
			}
		
		records.removeAll(cacheToBeRemoved);
		// Disposal after removing from scheduler
		for(var record: cacheToBeRemoved) {
			record.dispose();
		}
	}
	
	/**
	 * Erases chrono records that match the provided arguments.
	 * 
	 * @param cardIndex The card index the chrono records belong to
	 * @param alias The alias associated with the chrono records
	 */
	public void eraseChronoRecords(CardIndex cardIndex, String alias) {
		// A null alias erases nothing, and records without an alias never match.
		if(alias == null)
			return;
		
		ArrayList<ChronoRecord> cacheRecords = new ArrayList<>(records);
		ArrayList<ChronoRecord> cacheToBeRemoved = new ArrayList<>();
		
		for(var record: cacheRecords)
			if(record.getSourceCardIndex() == cardIndex && alias.equals(record.getAlias())) {
				record.forceExpire();
				cacheToBeRemoved.add(record);
			}
		
		records.removeAll(cacheToBeRemoved);
		// Disposal after removing from scheduler
		for(var record: cacheToBeRemoved) {
			record.dispose();
		}
	}
	
	@Override
	public void dispose() {
		// Records are disposed without firing expire handlers.
		records.forEach(Disposable::dispose);
		records.clear();
	}
	
	/**
	 * Pairs a duration with handlers fired on scheduling and on expiry; each handler list runs at
	 * most once and is then cleared.
	 */
	public static class ChronoRecord implements Disposable {
		
		private CardIndex sourceCardIndex;
		private ChronoDuration chronoDuration;
		private final List<ChronoRecordHandler> listHandlersOnAdded = new ArrayList<>();
		private final List<ChronoRecordHandler> listHandlersOnExpired = new ArrayList<>();
		private boolean isProtected;
		private String alias;
		
		public ChronoRecord(CardIndex sourceCardIndex, ChronoDuration chronoDuration) {
			this.sourceCardIndex = sourceCardIndex;
			this.chronoDuration = chronoDuration;
		}
		
		public ChronoRecord(ChronoDuration chronoDuration) {
			this(null, chronoDuration);
		}
		
		public ChronoDuration getChronoDuration() {
			return chronoDuration;
		}
		
		public void setAsProtected(boolean set) {
			this.isProtected = set;
		}
		
		public boolean isProtected() {
			return isProtected;
		}
		
		public void setAlias(String alias) {
			this.alias = alias;
		}
		
		public String getAlias() {
			return alias;
		}
		
		public void setOnChronoRecordAdded(ChronoRecordHandler handlerChronoRecordAdded) {
			this.listHandlersOnAdded.add(handlerChronoRecordAdded);
		}
		
		public void setOnChronoRecordExpired(ChronoRecordHandler handlerChronoRecordExpired) {
			this.listHandlersOnExpired.add(handlerChronoRecordExpired);
		}
		
		public List<ChronoRecordHandler> getOnChronoRecordAddedHandlersList() {
			return listHandlersOnAdded;
		}
		
		public List<ChronoRecordHandler> getOnChronoRecordExpiredHandlersList() {
			return listHandlersOnExpired;
		}
		
		/**
		 * @return False if the chrono record is expired.
		 */
		protected boolean tick(Game.GamePlayerRole roleTurnPlayer,
				GameConst.GamePhase currentPhase, boolean isPhaseEnd) {
			// The duration is compared by reference with permanent(), so such records stay until
			// erased or the scheduler is disposed.
			if(chronoDuration != ChronoDuration.permanent()
					&& chronoDuration.check(roleTurnPlayer, currentPhase, isPhaseEnd)) {
				listHandlersOnExpired.forEach(ChronoRecordHandler::handle);
				listHandlersOnExpired.clear();
				
				return false;
			}
			
			return true;
		}
		
		/**
		 * Does nothing unless the current game's scheduler holds this record. It switches to a
		 * nextPhase duration and ticks with null arguments, so whether expire handlers fire
		 * depends on what that duration's check returns for them.
		 */
		public void forceExpire() {
			if(!Game.getCurrentGame().getChronoScheduler().hasChronoRecord(this))
				return;
			
			chronoDuration = ChronoDuration.nextPhase();
			tick(null, null, false);
			Game.getCurrentGame().getChronoScheduler().removeChronoRecord(this);
		}
		
		public CardIndex getSourceCardIndex() {
			return sourceCardIndex;
		}

		@Override
		public void dispose() {
			// Drops all references; after this the record must not be ticked again, as its
			// duration is null.
			sourceCardIndex = null;
			chronoDuration = null;
			
			listHandlersOnAdded.clear();
			listHandlersOnExpired.clear();
		}
		
		@FunctionalInterface
		public static interface ChronoRecordHandler {
			void handle();
		}
		
	}

}
