/*
 * Keeps an ordered list of DetectRecord objects together with a map from each record's id to its
 * index in that list, so records can be replaced or found by id without scanning. addAll and
 * addfirst insert new ids or replace known ones, update only replaces, and delete removes a record
 * and renumbers every index after it. The list and the map must change together through these
 * methods; editing the list returned by getDerectrecordlist, or swapping either one through a
 * setter, leaves positionmap pointing at the wrong slots.
 */
package com.qs.movementdetect.model;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PagedDrList {
	private List<DetectRecord> derectrecordlist = new Vector<>();
	private Map<Integer, Integer> positionmap = new Hashtable<>();
	
	public List<DetectRecord> getDerectrecordlist() {
		if(derectrecordlist == null){
			derectrecordlist = new ArrayList<>();
		}
		return derectrecordlist;
	}
	public void setDerectrecordlist(List<DetectRecord> derectrecordlist) {
		this.derectrecordlist = derectrecordlist;
	}
	public Map<Integer, Integer> getPositionmap() {
		return positionmap;
	}
	public void setPositionmap(Map<Integer, Integer> positionmap) {
		this.positionmap = positionmap;
	}
	
	public void clear(){
		this.derectrecordlist.clear();
		this.positionmap.clear();
	}
	
	/**
	 * A known id overwrites its slot in place; a new id is appended and mapped to the list size
	 * before the add, e.g. with 3 records it gets index 3.
	 */
	public void addAll(List<DetectRecord> listdr){
		for(DetectRecord dr : listdr){
			if(positionmap.containsKey(dr.id)){
				int position = positionmap.get(dr.id);
				derectrecordlist.set(position, dr);				
			}else{
				positionmap.put(dr.id, derectrecordlist.size());
				derectrecordlist.add(dr);
			}
		}
	}
	
	public boolean update(DetectRecord dr){
		boolean bool = false;
		if(positionmap.containsKey(dr.id)){
			int position = positionmap.get(dr.id);
			derectrecordlist.set(position, dr);	
			bool=true;
		}
		return bool;
	}
	
	public boolean delete(int id){
		boolean bool = false;
		if(positionmap.containsKey(id)){
			int position = positionmap.get(id);
			derectrecordlist.remove(position);
			positionmap.remove(id);
			// shift the positions of the records after the removed one
			for(int pid: positionmap.keySet()){
				int index = positionmap.get(pid);
				if(index>position){
					positionmap.put(pid, index-1);
				}
			}
			bool=true;
		}
		return bool;
	}
	
	/**
	 * A new record goes to index 0, so every stored index is first raised by one before the new id
	 * is mapped to 0; a known id is replaced in place instead. The result is always true.
	 */
	public boolean addfirst(DetectRecord dr){
		if(positionmap.containsKey(dr.id)){
			int position = positionmap.get(dr.id);
			derectrecordlist.set(position, dr);	
		}else{
			derectrecordlist.add(0,dr);
			for(int pid:positionmap.keySet()){
				positionmap.put(pid, positionmap.get(pid)+1);
			}
			positionmap.put(dr.id, 0);
		}
		return true;
	}
	
	/**
	 * A negative position yields a fresh empty DetectRecord rather than an exception.
	 */
	public DetectRecord get(int position){
		DetectRecord detectrecord = new DetectRecord() ; 
		if(position>=0){
			detectrecord = derectrecordlist.get(position);
		}
		
		return detectrecord;
	}
	
	public DetectRecord getById(int id){
		DetectRecord dr = null;
		if(positionmap.containsKey(id)){
			int position = positionmap.get(id);
			dr = get(position);
		}
		return dr;
	}
	
	
}
