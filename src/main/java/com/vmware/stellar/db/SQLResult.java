/*
 * Copies a JDBC ResultSet into memory as rows of strings plus column names, then walks the rows
 * with its own index: populate fills it, hasNext and next iterate, reset rewinds and destroy
 * empties the rows.
 */
package com.vmware.stellar.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class SQLResult implements Iterator{
    private int miRowIndex = 0;
    private ArrayList<ArrayList<String>> malResult = new ArrayList<ArrayList<String>>();
    private ArrayList<String> malColumns = new ArrayList<String>();
    
    /**
     * Reads only a non-null, open result set; column names and rows are appended, so a second call
     * adds to what is already held.
     */
    public void populate(ResultSet a_oResult) throws SQLException{
        if(a_oResult != null && !a_oResult.isClosed()) {
            int liCols = a_oResult.getMetaData().getColumnCount();
            // Accumulate column names
            for(int columnIndex = 1; columnIndex <= liCols; ++columnIndex){
                 malColumns.add(a_oResult.getMetaData().getColumnName(columnIndex));
            }
            while(a_oResult.next()) {
                ArrayList<String> loRow = new ArrayList<String>();
                for(int columnIndex = 1; columnIndex <= liCols; ++columnIndex){
                    loRow.add(a_oResult.getString(columnIndex));
                }
                malResult.add(loRow);
            }
            miRowIndex = 0;
        }
    }
    
    /**
     * Column names survive destroy; only the rows are dropped.
     */
    public void destroy(){
        Iterator<ArrayList<String>> itr = malResult.iterator();
       
        while(itr.hasNext()){
            itr.next().clear();            
        }
        malResult.clear();        
        miRowIndex = 0;
    }
    
    public void reset(){
        miRowIndex = 0;
    }

    @Override
    public boolean hasNext() {
        return ((malResult.size() > 0) && (miRowIndex < malResult.size()));
    }

    /**
     * The finally block advances the index even when no row remains, so the exception path moves
     * it too; reset rewinds it.
     */
    @Override
    public ArrayList<String> next() throws NoSuchElementException {
        try{
            if(hasNext()){
                return malResult.get(miRowIndex);
            }
        }finally{
            ++miRowIndex;
        }
        throw new NoSuchElementException("Empty ResultSet");
    }
    
    /**
     * The index is zero-based, so 0 names JDBC column 1; an index past the end returns null.
     */
    public String getColumnName(int a_iColIndex){
        if((malColumns.size() > 0) && (a_iColIndex < malColumns.size())){
            return malColumns.get(a_iColIndex);
        }
        return null;
    }
    
    public int getColumnCount(){
        return malColumns.size();
    }
}
