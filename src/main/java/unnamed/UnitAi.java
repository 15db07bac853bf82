/*
 * Drives the per-tick behaviour of board units as a state machine keyed on each BoardUnit's state
 * and mode. It queues grid moves, chooses and chases targets, and starts attacks. Movement uses a
 * bounded A*-style search over a private occupancy grid, where value 1 blocks a cell; buildPath
 * temporarily blocks cells next to the unit that hold other units and restores them afterwards.
 * updateTarget turns a pending command into a path, actByState advances the current state,
 * tryAttack answers hostile followers, and chooseTarget scans nearby cells; all of them share
 * buildPath and pass the first queued move to BoardUnit.moveTo. reset releases every array, so no
 * call may follow it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class UnitAi
{
	/**
	 * Indexed [mode][state] and read only by tryAttack; a zero entry makes tryAttack return at
	 * once. There are 4 rows of 16 columns, so mode must be below 4 and state below 16, or the
	 * lookup throws.
	 */
	private byte[][] rangeMask = {
			{1, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 0},
			{1, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0},
			{1, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	
	/**
	 * Indexed [mode][state] like rangeMask, but gates chooseTarget instead, so the two masks
	 * decide separately whether a unit fights back and whether it looks for targets.
	 */
	private byte[][] stepMask = {
			{1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	
	/**
	 * Walkability grid indexed [row][column], that is [y][x], where 1 means impassable to
	 * findPath. It starts all zero and is changed through setCells and, only for the length of a
	 * buildPath call, by neighbour blocking.
	 */
	private byte[][] occupancy;
	/**
	 * The first 4 offsets are orthogonal neighbours, the next 4 diagonals, then straight and
	 * knight-like offsets two cells away; findTarget scans only a prefix of 4, 8 or 12 entries, so
	 * the order decides both the reach and which cell wins.
	 */
	private int directions[][] ={{0,1},{0,-1},{1,0},{-1,0},{1,1},{1,-1},{-1,1},{-1,-1},{2,0},{-2,0},{0,2},
			{0,-2},{2,1},{2,-1},{-2,1},{-2,-1},{1,2},{-1,2},{1,-2},{-1,-2}};
	
	private int width, height;
	private TaskScreen board;
	/**
	 * Counts loop iterations of the most recent findPath run; buildPath zeroes it before each
	 * search.
	 */
	private int searchSteps = 0;
	/**
	 * Result of the most recent search, kept until the next buildPath or reset.
	 */
	private byte path[][];
	
	public UnitAi(TaskScreen pBoard, int pWidth, int pHeight)
	{
		board = pBoard;
		// Allocated as height rows of width columns, so every lookup must put y first.
		occupancy = new byte[pHeight][pWidth];
		width = pWidth;
		height = pHeight;
	}
	
	/**
	 * Cells are linear indices in row-major order; with width 10, index 23 gives row 2, column 3.
	 * An index at or beyond width*height throws.
	 */
	public final void setCells(int pCells[], byte pValue)
	{
		for (int i = 0; i < pCells.length; i++)
		{
			int row = pCells[i] / width;
			int col = pCells[i] % width;
			occupancy[row][col] = pValue;
		}
	}
	
	/**
	 * Takes the column before the row, the reverse of the array order.
	 */
	public final int getCell(int pCol, int pRow)
	{
		return occupancy[pRow][pCol];
	}

	/**
	 * Turns a pending command into a path, but only once the unit has arrived on its cell; until
	 * then the command is kept and retried on a later call. Command 1 returns to lastPosition
	 * after dropping any chase, and command 2 heads for the target's cell. Any other nonzero
	 * command is simply cleared at the end.
	 */
	public final void updateTarget(BoardUnit pUnit)
	{
		if (pUnit.pendingCommand == 0 || pUnit.dead || pUnit.removed || !pUnit.isArrived()) return;
		if (pUnit.pendingCommand == 1 || pUnit.pendingCommand == 2)
		{
			pUnit.pendingMoves.removeAllElements();
			// Committed before planning so that buildPath starts from the cell the unit now holds.
			pUnit.commitPosition();
			byte[] pos = null;
			
			if (pUnit.pendingCommand == 1) pUnit.stopFollowing();
			if (pUnit.pendingCommand == 2) pos = pUnit.target.position;
			else pos = pUnit.lastPosition;
			
			// Type 2 blocks only neighbouring enemies. On the ground, type 1 (every neighbouring
			// unit) is tried first and type 0 (no blocking) second; the fallback starts from an
			// empty list, because a failed buildPath appends nothing.
			if (board.flying)
			{
				// only nearby enemies block the path
				if (!buildPath(pUnit, pUnit.pendingMoves, pos, (byte) 2))
				{
					pUnit.pendingCommand = 0;
					pUnit.resetState();
					return;
				}
			}
			else
			{
				// first try to avoid all nearby units, then ignore them
				if (!buildPath(pUnit, pUnit.pendingMoves, pos, (byte) 1) && !buildPath(pUnit, pUnit.pendingMoves, pos, (byte) 0))
				{
					pUnit.pendingCommand = 0;
					pUnit.resetState();
					return;
				}
			}
			
			// A successful path leaves the command's state set: 1 for a return, 4 for a chase.
			if (pUnit.pendingCommand == 1) pUnit.setState(1);
			else if (pUnit.pendingCommand == 2) pUnit.setState(4);
		}
		pUnit.pendingCommand = 0;
	}
	
	/**
	 * Advances one unit by one step of its state machine. Most branches end by moving the unit
	 * toward the head of pendingMoves or pathSteps; the head is read here, never removed here.
	 */
	public final void actByState(BoardUnit pUnit)
	{
		byte[] dest, pos, next;
		
		if (pUnit.dead || pUnit.removed) return;
		
		// head for the origin cell once one is set and the unit has arrived
		if (pUnit.origin != null && pUnit.state != 13 && pUnit.state != 15 && pUnit.state != 14)
		{
			// The origin path is built with type 0 and its result ignored; state 13 then retries
			// from the position check below if the list is empty.
			if (pUnit.isArrived())
			{
				pUnit.pendingMoves.removeAllElements();
				pUnit.setState(13);
				buildPath(pUnit, pUnit.pendingMoves, pUnit.origin, (byte) 0);
			}
		}
		
		// only modes 0 to 3 are handled here
		if (pUnit.mode != 0 && pUnit.mode != 1 && pUnit.mode != 2 && pUnit.mode != 3) return;
		
		// facing values: 0 up, 1 down, 2 left, 3 right
		switch (pUnit.state)
		{
			case 1:
			case 2:
			case 6:
			case 7:
			case 13:
				
				// Mode 2 units in states 1, 2 and 7 walk their pathSteps list, while every other
				// case walks pendingMoves.
				Vector queue;
				
				// units in mode 2 follow their step path
				if (pUnit.mode == 2 && (pUnit.state == 2 || pUnit.state == 1 || pUnit.state == 7)) queue = pUnit.pathSteps;
				else queue = pUnit.pendingMoves;
				
				if (queue.size() != 0)
				{
					// A waiting unit in state 7 re-plans toward lastPosition only after its wait
					// expires, trying type 1 and then type 0, and gives up the order if both leave
					// no moves.
					if (pUnit.mode != 2 && pUnit.state == 7)
					{
						if (pUnit.isWaitComplete())
						{
							pUnit.resetWait();
							pUnit.pendingMoves.removeAllElements();
							if (!buildPath(pUnit, pUnit.pendingMoves, pUnit.lastPosition, (byte) 1))
							{
								buildPath(pUnit, pUnit.pendingMoves, pUnit.lastPosition, (byte) 0);
							}
						}
						if (pUnit.pendingMoves.size() != 0)
						{
							next = (byte[]) pUnit.pendingMoves.elementAt(0);
							pUnit.moveTo(next[0], next[1]);
						}
						else
						{
							pUnit.stopFollowing();
							pUnit.resetState();
						}
						return;
					}
					
					next = (byte[]) queue.elementAt(0);
					pUnit.moveTo(next[0], next[1]);
				}
				else if (pUnit.mode == 2)
				{
					pUnit.selected = true;
				}
				else
				{
					// With no moves left, reaching lastPosition ends the order, except in state
					// 13, which only flags the unit as selected.
					if (pUnit.position[0] == pUnit.lastPosition[0] && pUnit.position[1] == pUnit.lastPosition[1])
					{
						if (pUnit.state == 13)
						{
							pUnit.selected = true;
						}
						else
						{
							pUnit.resetState();
						}
					}
					else
					{
						// Re-plans with type 1 only; in state 13 a failure enters the wait state
						// 14, which later retries the path to origin.
						if (!buildPath(pUnit, pUnit.pendingMoves, pUnit.lastPosition, (byte) 1))
						{
							if (pUnit.state == 13)
							{
								pUnit.previousState = 13;
								pUnit.setState(14);
								pUnit.resetWait();
							}
							else
							{
								pUnit.resetState();
							}
						}
						else
						{
							next = (byte[]) pUnit.pendingMoves.elementAt(0);
							pUnit.moveTo(next[0], next[1]);
						}
					}
				}
			break;
			case 3:
			case 15:
				// States 3 and 15 are attacking. Kinds other than 10 and 6 need the target on the
				// cell they face, while kinds 10 and 6 only need it within two cells.
				pos = pUnit.position;
				byte[] targetPos = pUnit.target.position;
				
				if (pUnit.kind != 10 && pUnit.kind != 6)
				{
					// check that the target is still the unit in front of this one
					byte testPos[] = {pos[0], pos[1]};
					// Facing maps to a one-cell offset: 0 is y-1, 1 is y+1, 2 is x-1 and 3 is x+1.
					if (pUnit.facing == 0) testPos[1]--;
					else if (pUnit.facing == 1) testPos[1]++;
					else if (pUnit.facing == 2) testPos[0]--;
					else testPos[0]++;
					
					// If the target has left the faced cell, state 3 re-plans a chase with type 1,
					// while state 15 falls back to returning (13).
					if (board.getUnit(testPos[0], testPos[1]) != pUnit.target)
					{
						if (pUnit.state == 3)
						{
							pUnit.pendingMoves.removeAllElements();
							buildPath(pUnit, pUnit.pendingMoves, pUnit.target.position, (byte) 1);
						}
						else
						{
							pUnit.setState(13);
							pUnit.stopFollowing();
						}
					}
				}
				else
				{
					if (pUnit.target == null || pUnit.target.dead || pUnit.target.removed)
					{
						if (pUnit.state == 3)
						{
							pUnit.pendingMoves.removeAllElements();
							pUnit.stopFollowing();
							pUnit.resetState();
							return;
						}
						else
						{
							pUnit.setState(13);
							pUnit.stopFollowing();
							if (pUnit.pendingMoves.size() != 0)
							{
								next = (byte[]) pUnit.pendingMoves.elementAt(0);
								pUnit.moveTo(next[0], next[1]);
							}
							else pUnit.selected = true;
							return;
						}
					}
					
					// check if the target is within two cells
					if (Math.abs(pos[0] - targetPos[0]) + Math.abs(pos[1] - targetPos[1]) <= 2)
					{
						pUnit.updateArrow(true);
						return;
					}
					else
					{
						if (pUnit.state == 15)
						{
							pUnit.stopFollowing();
						}
						if (pUnit.state != 15)
						{
							pUnit.pendingMoves.removeAllElements();
							buildPath(pUnit, pUnit.pendingMoves, pUnit.target.position, (byte) 1);
						}
					}
				}
				
				if (pUnit.state == 3)
				{
					// State 3 stops when no moves remain, when the target is gone, or, for kind
					// 15, when the target's health is full.
					if (pUnit.pendingMoves.size() == 0 || pUnit.target == null || pUnit.target.dead || pUnit.target.removed || (pUnit.kind == 15 && pUnit.target.health >= pUnit.target.maxHealth))
					{
						pUnit.pendingMoves.removeAllElements();
						pUnit.stopFollowing();
						pUnit.resetState();
						return;
					}
					
					// More than one move means the target is not adjacent, so the unit resumes
					// chasing in state 5 (modes 1 and 2) or 4 (other modes); with exactly one move
					// it stays in state 3.
					if (pUnit.pendingMoves.size() > 1)
					{
						if (pUnit.mode == 1 || pUnit.mode == 2) pUnit.setState(5);
						else pUnit.setState(4);
						
						next = (byte[]) pUnit.pendingMoves.elementAt(0);
						pUnit.moveTo(next[0], next[1]);
						return;
					}
				}
				else
				{
					if (pUnit.target == null || pUnit.target.dead || pUnit.target.removed)
					{
						pUnit.setState(13);
						
						if (pUnit.pendingMoves.size() != 0)
						{
							next = (byte[]) pUnit.pendingMoves.elementAt(0);
							pUnit.moveTo(next[0], next[1]);
						}
						else pUnit.selected = true;
						return;
					}
				}
			break;
			case 8:
				// State 8 re-plans toward a living target each time its wait expires. Once only
				// one move remains, the target is next door, so the unit faces that cell and
				// attacks instead of stepping.
				if (pUnit.target != null && !pUnit.target.dead && !pUnit.target.removed)
				{
					if (pUnit.isWaitComplete())
					{
						pUnit.resetWait();
						pUnit.pendingMoves.removeAllElements();
						buildPath(pUnit, pUnit.pendingMoves, pUnit.target.position, (byte) 1);
					}
					if (pUnit.pendingMoves.size() != 0)
					{
						next = (byte[]) pUnit.pendingMoves.elementAt(0);
						
						if (pUnit.pendingMoves.size() > 1) pUnit.moveTo(next[0], next[1]);
						else
						{
							// Facing picks x before y, so a diagonal cell such as (+1,+1) gives
							// facing 3 (right).
							if (next[0] > pUnit.position[0]) pUnit.setFacing(3);
							else if (next[0] < pUnit.position[0]) pUnit.setFacing(2);
							else if (next[1] > pUnit.position[1]) pUnit.setFacing(1);
							else pUnit.setFacing(0);
							pUnit.setState(3);
						}
					}
					else pUnit.resetState();
				}
				else
				{
					pUnit.pendingMoves.removeAllElements();
					pUnit.stopFollowing();
					pUnit.resetState();
				}
			break;
			case 9:
				// State 9 walks to the head of pathSteps through pendingMoves, popping the step
				// once the unit stands on it and returning to state 2. If no type 0 path exists,
				// it switches to the blocked state 10 and records 9 as previousState.
				if (pUnit.pendingMoves.size() == 0)
				{
					// Requires a non-empty pathSteps list; elementAt throws otherwise.
					next = (byte[]) pUnit.pathSteps.elementAt(0);
					
					if (pUnit.position[0] == next[0] && pUnit.position[1] == next[1])
					{
						pUnit.pathSteps.removeElementAt(0);
						pUnit.setState(2);
					}
					else 
					{
						buildPath(pUnit, pUnit.pendingMoves, next, (byte) 0);
						if (pUnit.pendingMoves.size() != 0)
						{
							byte[] nextMove = (byte[]) pUnit.pendingMoves.elementAt(0);
							pUnit.moveTo(nextMove[0], nextMove[1]);
						}
						else 
						{
							pUnit.setState(10);
							pUnit.previousState = 9;
						}
					}
				}
				else
				{
					next = (byte[]) pUnit.pendingMoves.elementAt(0);
					pUnit.moveTo(next[0], next[1]);
				}
			break;
			case 10:
				if (!pUnit.pathBlocked)
				{
					// see if the unit is still on its step path
					queue = pUnit.pathSteps;
					
					// If the current cell appears anywhere in pathSteps at index i, the first i+1
					// steps are dropped: with steps [A,B,C] and the unit on B, A and B go and C
					// remains.
					for (int i = 0; i < queue.size(); i++)
					{
						if ((next = (byte[]) queue.elementAt(i))[0] == pUnit.position[0] && next[1] == pUnit.position[1])
						{
							// if so, drop the steps up to the current cell and keep following the rest
							for (int j = 0; j <= i; j++)
							{
								queue.removeElementAt(0);
							}
							pUnit.pendingMoves.removeAllElements();
							pUnit.setState(2);
							return;
						}
					}
					
					// the unit went off the path
					pUnit.pathBlocked = true;
				}
				
				if (pUnit.isWaitComplete())
				{
                    // set initial wait complete target as next path step
                    queue = pUnit.pendingMoves;
                    byte[] waitTarget = (byte[]) pUnit.pathSteps.elementAt(0);
                    
                    if (pUnit.pendingMoves.size() != 0)
                    {
                        // if the unit on the next step is waiting as well, aim for the step after it
                        byte[] pWaitTarget = (byte[]) queue.elementAt(0);
                        if (pWaitTarget[0] == waitTarget[0] &&
                            pWaitTarget[1] == waitTarget[1])
                        {
                            BoardUnit u = board.getUnit(pWaitTarget[0], pWaitTarget[1]);
                            if (u != null &&
                                (u.state == 10 || u.state == 7) &&
                                pUnit.pathSteps.size() > 1)
                            {
                                waitTarget = (byte[]) pUnit.pathSteps.elementAt(1);
                            }
                        }
                    }
                    pUnit.resetWait();
                    
                    queue = pUnit.pendingMoves;
                    queue.removeAllElements();
                    
                    // The path keeps its last cell only if the search reached waitTarget within
                    // its depth limit; that cell is removed so the unit stops next to the step
                    // rather than on it.
                    if (buildPath(pUnit, queue, waitTarget, (byte) 1))
                    {
                        // drop the target cell itself from the moves
                        byte[] pLastTarget = (byte[]) queue.lastElement();
                        if (pLastTarget[0] == waitTarget[0] && pLastTarget[1] == waitTarget[1])
                        {
                            queue.removeElementAt(queue.size() - 1);
                        }
                        if (queue.size() != 0)
                        {
                            next = (byte[]) queue.elementAt(0);
                            pUnit.moveTo(next[0], next[1]);
                        }
                        else pUnit.setState(2);
                    }
				}
				
				if (pUnit.pendingMoves.size() != 0)
				{
					next = (byte[]) pUnit.pendingMoves.elementAt(0);
					pUnit.moveTo(next[0], next[1]);
				}
			break;
			// State 14 waits and then retries a type 1 path to origin; until one exists the unit
			// is only flagged as selected.
			case 14:
				if (pUnit.isWaitComplete())
				{
					pUnit.resetWait();
					pUnit.pendingMoves.removeAllElements();
					buildPath(pUnit, pUnit.pendingMoves, pUnit.origin, (byte) 1);
				}
				if (pUnit.pendingMoves.size() != 0)
				{
					next = (byte[]) pUnit.pendingMoves.elementAt(0);
					pUnit.moveTo(next[0], next[1]);
				}
				else pUnit.selected = true;
			break;
			case 4:
			case 5:
				// A chasing unit in state 5 without a target asks assignTarget for one and stops
				// for this tick if none is found; assignTarget has already set state 0.
				if (pUnit.state == 5 && pUnit.target == null)
				{
					if (!assignTarget(pUnit)) return;
				}
				if (pUnit.target == null || pUnit.target.dead || pUnit.target.removed)
				{
					// A lost target is dropped only once the unit has arrived, so it never stops
					// between cells.
					if (pUnit.isArrived())
					{
						pUnit.pendingMoves.removeAllElements();
						pUnit.stopFollowing();
						pUnit.resetState();
					}
					return;
				}
				// When standing still next to the target, the queue is replaced by a single step
				// onto the target's cell, checked right, left, down and up in that order.
				if (pUnit.isStationary() && pUnit.target != null)
				{
					// if the target is next to the unit, move straight onto its cell
					pos = pUnit.position;
					dest = new byte[] {pos[0], pos[1]};
					if (board.getUnit(pos[0] + 1, pos[1]) == pUnit.target) dest[0]++;
					else if (board.getUnit(pos[0] - 1, pos[1]) == pUnit.target) dest[0]--;
					else if (board.getUnit(pos[0], pos[1] + 1) == pUnit.target) dest[1]++;
					else if (board.getUnit(pos[0], pos[1] - 1) == pUnit.target) dest[1]--;
					
					if (dest[0] != pos[0] || dest[1] != pos[1])
					{
                        pUnit.pendingMoves.removeAllElements();
						pUnit.pendingMoves.addElement(dest);
					}
				}
				// Kinds 10 and 6 stop chasing as soon as checkInRange succeeds; it has already set
				// the attack state.
				if ((pUnit.kind == 10 || pUnit.kind == 6) && pUnit.isArrived() && checkInRange(pUnit)) return;
				
				if (pUnit.pendingMoves.size() > 0)
				{
					next = (byte[]) pUnit.pendingMoves.elementAt(0);
					if (pUnit.pendingMoves.size() > 1)
					{
						pUnit.moveTo(next[0], next[1]);
					}
					else
					{
						if (pUnit.target == null || pUnit.target.dead) return;
						BoardUnit other = pUnit.target;
						pos = pUnit.position;
						// The last move should be the target's cell; if the target has moved away,
						// the chase is re-planned with type 1 and dropped when no path exists.
						if (board.getUnit(next[0], next[1]) != pUnit.target)
						{
							// if a path exists to the target then execute it, otherwise clear the current chase
							pUnit.pendingMoves.removeAllElements();
							if (!buildPath(pUnit, pUnit.pendingMoves, other.position, (byte) 1))
							{
								pUnit.stopFollowing();
								pUnit.resetState();
								return;
							}
							else
							{
								next = (byte[]) pUnit.pendingMoves.elementAt(0);
								if (pUnit.pendingMoves.size() > 1) pUnit.moveTo(next[0], next[1]);
								else
								{
									if (next[0] > pos[0]) pUnit.setFacing(3);
									else if (next[0] < pos[0]) pUnit.setFacing(2);
									else if (next[1] > pos[1]) pUnit.setFacing(1);
									else pUnit.setFacing(0);
									pUnit.setState(3);
								}
								return;
							}
						}
						else
						{
							if (next[0] > pos[0]) pUnit.setFacing(3);
							else if (next[0] < pos[0]) pUnit.setFacing(2);
							else if (next[1] > pos[1]) pUnit.setFacing(1);
							else pUnit.setFacing(0);
							pUnit.setState(3);
						}
					}
				}
				else
				{
					pUnit.stopFollowing();
					pUnit.resetState();
				}
			break;
			default:
			break;
		}
	}
	
	/**
	 * Lets a unit strike back at a chaser: the first follower in state 3 or 15 that is charged and
	 * has a different owner becomes its target. A unit waiting in state 14 only turns to face the
	 * follower, attacking in state 15 if it is adjacent; any other state rebuilds a chase and
	 * enters state 5.
	 */
	public final void tryAttack(BoardUnit pUnit)
	{
		if (rangeMask[pUnit.mode][pUnit.state] == 0 || !pUnit.isArrived() || pUnit.kind == 11 || pUnit.kind == 7 || pUnit.kind == 15) return;
		
		// fight back against followers that are chasing this unit
		Vector followers = pUnit.followers;
		byte[] next;
		
		for (int i = 0; i < followers.size(); i++)
		{
			BoardUnit other = (BoardUnit) followers.elementAt(i);
			if (other.state == 3 || other.state == 15)
			{
				if (other.isCharged() && other.owner != pUnit.owner)
				{
					if (pUnit.state == 14)
					{
						pUnit.target = other;
						other.addFollower(pUnit);
						if (pUnit.kind == 10 || pUnit.kind == 6)
						{
							if (checkInRange(pUnit)) return;
						}
						else 
						{
							byte pos[] = pUnit.position;
							byte targetPos[] = pUnit.target.position;
							
							// Distance 1 means orthogonally adjacent; anything further ends the
							// follow and returns the unit to state 13.
							if (Math.abs(pos[0] - targetPos[0]) + Math.abs(pos[1] - targetPos[1]) <= 1)
							{
								if (targetPos[0] > pos[0]) pUnit.setFacing(3);
								else if (targetPos[0] < pos[0]) pUnit.setFacing(2);
								else if (targetPos[1] > pos[1]) pUnit.setFacing(1);
								else pUnit.setFacing(0);
								pUnit.setState(15);
							}
							else
							{
								pUnit.stopFollowing();
								pUnit.setState(13);
							}
						}
						return;
					}
					else
					{
						pUnit.stopFollowing();
						pUnit.target = other;
						other.addFollower(pUnit);
						
						pUnit.pendingMoves.removeAllElements();
						buildPath(pUnit, pUnit.pendingMoves, other.position, (byte) 1);
						
						if ((pUnit.kind == 10 || pUnit.kind == 6) && checkInRange(pUnit)) return;
						
						pUnit.setState(5);
						if (pUnit.pendingMoves.size() > 1)
						{
							next = (byte[]) pUnit.pendingMoves.elementAt(0);
							pUnit.moveTo(next[0], next[1]);
						}
						return;
					}
				}
			}
		}
	}
	
	// We'll choose targets on the board for certain pUnits and queue moves for attacking
	public final void chooseTarget(BoardUnit pUnit)
	{
		// Runs only for stationary units whose stepMask entry allows it, and never for kinds 11
		// and 7. Kind 15 searches for damaged friendly units, while every other kind searches for
		// enemies.
		if (stepMask[pUnit.mode][pUnit.state] == 0 || !pUnit.isStationary() || pUnit.kind == 11 || pUnit.kind == 7) return;
		
		BoardUnit target = null;
		
		if (pUnit.kind == 15) target = findTarget(pUnit, false);
		else target = findTarget(pUnit, true);
		
		if (target == null || target.dead) return;
		
		// release the cell this unit had reserved
		if (pUnit.targetPosition[0] != pUnit.position[0] || pUnit.targetPosition[1] != pUnit.position[1])
		{
			if (board.getUnit(pUnit.targetPosition[0], pUnit.targetPosition[1]) == pUnit)
			{
				board.clearCell(pUnit.targetPosition[0], pUnit.targetPosition[1]);
			}
		}
		
		pUnit.stopFollowing();
		pUnit.target = target;
		target.addFollower(pUnit);
		
		pUnit.pendingMoves.removeAllElements();
		byte[] dest, pos, next;
		pos = pUnit.position;
		dest = new byte[] {pos[0], pos[1]};
		
		// step straight onto the target if it is next to the unit, otherwise build a path to it
		if (board.getUnit(pos[0] + 1, pos[1]) == pUnit.target) dest[0]++;
		else if (board.getUnit(pos[0] - 1, pos[1]) == pUnit.target) dest[0]--;
		else if (board.getUnit(pos[0], pos[1] + 1) == pUnit.target) dest[1]++;
		else if (board.getUnit(pos[0], pos[1] - 1) == pUnit.target) dest[1]--;
		
		// dest is unchanged only if no orthogonal neighbour is the target, so a type 1 path is
		// needed. The target may be a diagonal or two-cell find of findTarget.
		if (dest[0] == pos[0] && dest[1] == pos[1])
		{
			buildPath(pUnit, pUnit.pendingMoves, target.position, (byte) 1);
		}
		else
		{
			pUnit.pendingMoves.removeAllElements();
			pUnit.pendingMoves.addElement(dest);
		}
		
		if (pUnit.kind == 10 || pUnit.kind == 6)
		{
			if (checkInRange(pUnit)) return;
		}
		// A longer path starts a chase in state 5 and drops the reservation by setting
		// targetPosition to -1. A single move means the target is adjacent, so the unit faces it
		// and attacks. With no moves, the target is set but the state does not change.
		if (pUnit.pendingMoves.size() > 1)
		{
			pUnit.setState(5);
			
			// clear the reserved cell
			pUnit.targetPosition[0] = -1;
			pUnit.targetPosition[1] = -1;
			
			next = (byte[]) pUnit.pendingMoves.elementAt(0);
			pUnit.moveTo(next[0], next[1]);
		}
		else if (pUnit.pendingMoves.size() > 0)
		{
			next = (byte[]) pUnit.pendingMoves.elementAt(0);
			pos = pUnit.position;
			if (next[0] > pos[0]) pUnit.setFacing(3);
			else if (next[0] < pos[0]) pUnit.setFacing(2);
			else if (next[1] > pos[1]) pUnit.setFacing(1);
			else pUnit.setFacing(0);
			pUnit.setState(3);
		}
	}
	
	// pick a new target for the unit and queue a path to it
	public final boolean assignTarget(BoardUnit pUnit)
	{
		// Whatever findUnitByOwner returns becomes the target. The path uses type 0 and its result
		// is ignored, so true means only that a target was set.
		BoardUnit other = board.findUnitByOwner(pUnit.owner);
		
		pUnit.pendingMoves.removeAllElements();
		pUnit.stopFollowing();
		
		if (other == null)
		{
			// no target found
			pUnit.setState(0);
			return false;
		}
		else
		{
			pUnit.target = other;
			other.addFollower(pUnit);
			
			buildPath(pUnit, pUnit.pendingMoves, other.position, (byte) 0);
			return true;
		}
	}
	
	// turn the unit toward its target and start the attack if the target is within two cells
	private boolean checkInRange(BoardUnit pUnit)
	{
		// With a target, this succeeds within Manhattan distance 2, facing x before y and choosing
		// 15 if the unit was waiting in 14, otherwise 3. With no target, it ends the follow and
		// the unit returns to 13 or resets; either way false means no attack was started.
		if (pUnit.target != null)
		{
			byte pos[] = pUnit.position;
			byte targetPos[] = pUnit.target.position;
			if (Math.abs(pos[0] - targetPos[0]) + Math.abs(pos[1] - targetPos[1]) <= 2)
			{
				if (targetPos[0] > pos[0]) pUnit.setFacing(3);
				else if (targetPos[0] < pos[0]) pUnit.setFacing(2);
				else if (targetPos[1] > pos[1]) pUnit.setFacing(1);
				else pUnit.setFacing(0);
				
				if (pUnit.state == 14) pUnit.setState(15);
				else pUnit.setState(3);
				return true;
			}
		}
		else
		{
			pUnit.stopFollowing();
			if (pUnit.state == 14) pUnit.setState(13);
			else pUnit.resetState();
		}
		
		return false;
	}
	
	// find the first matching unit among the cells around the unit
	private BoardUnit findTarget(BoardUnit pUnit, boolean pHostile)
	{
		// Reach is a prefix of directions: 4 covers the orthogonal neighbours, 8 adds the
		// diagonals and 12 adds the straight cells two away. Owner 1 and kind 6 get 12, kind 15
		// gets 8, and all others get 4.
		int radius = 4;
		BoardUnit result = null;
		int posX, posY;
		
		if (pUnit.owner == 1 || pUnit.kind == 6) radius = 12;
		else if (pUnit.kind == 15) radius = 8;
		
		for (int i = 0; i < radius; i++)
		{
			posX = pUnit.position[0] + directions[i][0];
			posY = pUnit.position[1] + directions[i][1];
			
			if (posX < 0 || posX >= width || posY < 0 || posY >= height) continue;
			if (board.getUnit(posX, posY) == null) continue;
			
			// A matching unit is taken only if its own position is the scanned cell, which skips
			// cells a unit merely has reserved, and only if showBarOffset is false. The first
			// match in directions order wins.
			if (matchesTarget(board.getUnit(posX, posY), pUnit, pHostile) && posX == board.getUnit(posX, posY).position[0] &&
					posY == board.getUnit(posX, posY).position[1] && !board.getUnit(posX, posY).showBarOffset)
			{
				result = board.getUnit(posX, posY);
				break;
			}
		}
		
		return result;
	}
	
	private boolean matchesTarget(BoardUnit pTarget, BoardUnit pOther, boolean pHostile)
	{
		if (pHostile)
		{
			if (pTarget.owner != pOther.owner) return true;
		}
		else
		{
			// In non-hostile mode, any same-owner unit whose health differs from maxHealth
			// matches; the caller's own cell is never scanned.
			if (pTarget.owner == pOther.owner && pTarget.health != pTarget.maxHealth) return true;
		}
		return false;
	}
	
	// build a path to pDest with an A* style search
	public final boolean buildPath(BoardUnit pUnit, Vector pPath, byte pDest[], byte pType)
	{
		byte[] next;
		Vector fixedCells = new Vector();
		if (pType != 0)
		{
			for (int x = -1; x <= 1; x++)
			{
				for (int y = -1; y <= 1; y++)
				{
					int destX = pUnit.position[0] + x;
					int destY = pUnit.position[1] + y;
					
					// temporarily mark neighbouring living units as impassable: all of them for type 1, only enemies otherwise
					if ((pType == 1 ? (destX >= 0 && destX < width && destY >= 0 && destY < height && (x != 0 || y != 0) &&
						 !(destX == pDest[0] && destY == pDest[1]) && board.getUnit(destX, destY) != null && !board.getUnit(destX, destY).dead) :
					    (destX >= 0 && destX < width && destY >= 0 && destY < height && (x != 0 || y != 0) &&
						 !(destX == pDest[0] && destY == pDest[1]) && board.getUnit(destX, destY) != null && board.getUnit(destX, destY).owner != pUnit.owner &&
						 !board.getUnit(destX, destY).dead)))
					{
						fixedCells.addElement(new byte[] {(byte) destX, (byte) destY, occupancy[destY][destX]});
						occupancy[destY][destX] = 1;
					}
				}
			}
		}
		
		searchSteps = 0;
		path = null;
		
		// The coordinates are copied so that the search cannot alias the unit's position array.
		path  = findPath(new byte[] {pUnit.position[0], pUnit.position[1]}, new byte[] {pDest[0], pDest[1]});
		
		if (path != null && path.length > 1)
		{
			for (int i = 1; i < path.length; i++) pPath.addElement(path[i]);
		}
		
		// The restore must run on every path out of the search; otherwise the temporarily blocked
		// cells would stay impassable for all later searches.
		if (pType != 0)
		{
			// restore the marked cells
			for (int i = 0; i < fixedCells.size(); i++)
			{
				next = (byte[]) fixedCells.elementAt(i);
				occupancy[next[1]][next[0]] = next[2];
			}
			
			fixedCells.removeAllElements();
		}
		
		return !(path == null || pPath.size() == 0);
	}
	
	/**
	 * The cost adds the Manhattan distance from start, the distance to dest, depth and 1. From
	 * start (0,0) toward (3,0), the node (1,0) at depth 1 costs 1+2+1+1=5, while (0,1) costs
	 * 1+4+1+1=7, so nodes toward the goal sort first. A root node keeps cost 0 and depth 0.
	 */
	private Node newNode(Node pParent, byte[] pStart, byte[] pDest, byte pX, byte pY, byte pOccType)
	{
		Node result = new Node();
		result.position[0] = pX;
		result.position[1] = pY;
		
		if (pParent != null)
		{
			result.parent = pParent;
			result.depth = pParent.depth + 1;
			result.cost = Math.abs(pX - pStart[0]) + Math.abs(pY - pStart[1]) + Math.abs(pX - pDest[0]) + Math.abs(pY - pDest[1]) + result.depth + 1;
		}
		return result;
	}
	
	private boolean containsNode(Vector pNodes, int pX, int pY)
	{
		Node node = null;
		
		if (!pNodes.isEmpty())
		{
			for (Enumeration e = pNodes.elements(); e.hasMoreElements();)
			{
				node = (Node) e.nextElement();
				if (node.position[0] == pX && node.position[1] == pY) return true;
			}
		}
		
		return false;
	}

	/**
	 * Explores 4-way moves, always expanding the cheapest open node. Returns the cells from start
	 * to the first node that reaches pDest or depth 5, or null when the open list runs dry or 50
	 * expansions pass. The start cell is never tested for occupancy.
	 */
	private byte[][] findPath(byte[] pStart, byte[] pDest)
	{
		Node start = newNode(null, null, null, pStart[0], pStart[1], occupancy[pStart[1]][pStart[0]]);
		Node dest = newNode(null, null, null, pDest[0], pDest[1], occupancy[pDest[1]][pDest[0]]);
		
		// closed list contains resolved / processed nodes, open list contains non-processed (in order of cost)
		Vector closedList = new Vector();
		Vector openList = new Vector();
		openList.addElement(start);
		Node current = null;
		int duration = 0;
		int length = 0;
		
		byte[] curPos = new byte[] {0, 0}, destPos = new byte[] {0, 0};
		byte[][] result = null;
		
		int directions[][] = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
		
		while (!openList.isEmpty())
		{
			searchSteps++;
			
			// give up after 50 cycles
			if (duration >= 50)
			{
				result = null;
				break;
			}
			duration++;
			
			// take the node with the lowest cost
			current = (Node) openList.firstElement();
			openList.removeElementAt(0);
			
			curPos[0] = current.position[0];
			curPos[1] = current.position[1];
			
			// stop at the destination or after 5 steps
			if ((curPos[0] == dest.position[0] && curPos[1] == dest.position[1]) || (current.depth == 5))
			{
				// unroll the path and return it
				result = new byte[current.depth + 1][2];
				Node node = current;
				
				while (node != null)
				{
					result[result.length - length - 1][0] = node.position[0];
					result[result.length - length - 1][1] = node.position[1];
					length++;
					node = node.parent;
				}
				break;
			}
			
			for (int i = 0; i < directions.length; i++)
			{
				destPos[0] = (byte) (curPos[0] + directions[i][0]);
				destPos[1] = (byte) (curPos[1] + directions[i][1]);
				if (destPos[0] < 0 || destPos[0] >= width || destPos[1] < 0 || destPos[1] >= height) continue;
				
				// 1 is impassable
				if (occupancy[destPos[1]][destPos[0]] == 1) continue;
				
				boolean destOpen = containsNode(openList, destPos[0], destPos[1]);
				boolean destClosed = containsNode(closedList, destPos[0], destPos[1]);
				// A cell already open or closed is skipped, so the first node that discovers a
				// cell fixes its parent for good.
				if (destOpen || destClosed) continue;
				Node destNode = newNode(current, start.position, dest.position, destPos[0], destPos[1], occupancy[destPos[1]][destPos[0]]);
				
				// if position was resolved (closed) already, remove it
				if (destClosed)
				{
					Node node;
					
					for (int i2 = 0; i2 < closedList.size(); i2++)
					{
						node = (Node) closedList.elementAt(i2);
						if (node.position[0] == destNode.position[0] && node.position[1] == destNode.position[1])
						{
							closedList.removeElementAt(i2);
							break;
						}
					}
				}
				
				if (!destOpen)
				{
					// keep the open list sorted by ascending cost
					if (!openList.isEmpty())
					{
						Enumeration e = openList.elements();
						int pos = 0;
						
						while (e.hasMoreElements())
						{
							Node node = (Node) e.nextElement();
							
							// Insertion goes before the first node of equal or higher cost, so
							// among equal costs the newest node is expanded first.
							if (destNode.cost <= node.cost) break;
							else pos++;
						}
						
						openList.insertElementAt(destNode, pos);
					}
					else
					{
						openList.addElement(destNode);
					}
				}
			}
			closedList.addElement(current);
			
			// When either list reaches 100 entries it is cut to its first 50; for the sorted open
			// list, this drops the 50 most expensive candidates.
			if (openList.size() == 100)
			{
				openList.setSize(50);
			}
			if (closedList.size() == 100)
			{
				closedList.setSize(50);
			}
		}
		
		return result;
	}
	
	/**
	 * Nulls every array and the board reference, so any later call on this object throws.
	 */
	public final void reset()
	{
		for (int i = 0; i < rangeMask.length; i++) rangeMask[i] = null;
		rangeMask = null;
		for (int i = 0; i < stepMask.length; i++) stepMask[i] = null;
		stepMask = null;
		for (int i = 0; i < occupancy.length; i++) occupancy[i] = null;
		occupancy = null;
		for (int i = 0; i < directions.length; i++) directions[i] = null;
		directions = null;
		path = null;
		board = null;
	}
	
	/**
	 * Search node: parent is null only for the root, depth counts steps from the start, and cost
	 * is the ordering key set by newNode.
	 */
	private static class Node
	{
		public Node parent = null;
		public byte[] position = {0, 0};
		public int cost = 0;
		public int depth = 0;
	}
}
