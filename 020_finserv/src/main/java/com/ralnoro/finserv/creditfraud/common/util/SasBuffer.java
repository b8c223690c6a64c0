/*
 * Accumulates generated SAS program text in one StringBuffer through chained calls that each
 * return the same instance. The three layers differ only in what follows the joined pieces:
 * appendSasStmt adds a semicolon and CRLF, appendLineEnd adds only CRLF, and append adds nothing.
 * Each fixed-argument overload just wraps its arguments in an array for the array form. The
 * comment helpers assemble a framed block and hand it to appendLineEnd, and toString or
 * toStringBuffer read the result.
 */
package com.ralnoro.finserv.creditfraud.common.util;

/**
 * <p> Sas buffer to create sas code with _helper methods 
 * <p>
 */
public class SasBuffer {
	/**
	 * All methods write into this single buffer and nothing clears it, so the output only grows.
	 */
	private StringBuffer sb = new StringBuffer();
	/**
	 * Lines end with a carriage return plus a line feed, whatever the platform.
	 */
	public static final String  CRLF = "\r\n";
	
	/**
	 * Pieces are joined with no separator, e.g. appendSasStmt("data ", "work.out") yields "data
	 * work.out;\r\n"; StringBuffer writes a null piece as the text null.
	 */
	public SasBuffer appendSasStmt(String[] strings) {
		
        for(int i=0; i< strings.length; i++) {
        	sb.append(strings[i]);
        }
        sb.append(";").append(CRLF);
        return this;
	}
	
	 /**
	  * The fixed-arity overloads here and below let callers pass one to eight pieces without
	  * building an array.
	  */
	 public SasBuffer appendSasStmt(String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8) {
		 return appendSasStmt(new String[] {s1, s2, s3, s4, s5, s6, s7, s8})  ;        
	 }

	 public SasBuffer appendSasStmt(String s1, String s2, String s3, String s4, String s5, String s6, String s7) {
		 return appendSasStmt(new String[] {s1, s2, s3, s4, s5, s6, s7})  ; 
	 }

	 public SasBuffer appendSasStmt(String s1, String s2, String s3, String s4, String s5, String s6) {
		 return appendSasStmt(new String[] {s1, s2, s3, s4, s5, s6})  ; 
	 }
 
	 public SasBuffer appendSasStmt(String s1, String s2, String s3, String s4, String s5) {
		 return appendSasStmt(new String[] {s1, s2, s3, s4, s5})  ; 
	 }
 
	 public SasBuffer appendSasStmt(String s1, String s2, String s3, String s4) {
		 return appendSasStmt(new String[] {s1, s2, s3, s4})  ; 
	 }
 
	 public SasBuffer appendSasStmt(String s1, String s2, String s3) {
		 return appendSasStmt(new String[] {s1, s2, s3}); 
	 }
    
	 public SasBuffer appendSasStmt(String s1, String s2) {
		 return appendSasStmt(new String[] {s1, s2})  ;        
	 }
    
	 public SasBuffer appendSasStmt(String s1) {
		 return appendSasStmt(new String[] {s1})  ;        
	 }
	
	 
   //next level - appends the strings followed by a line end
	public SasBuffer appendLineEnd(String[] strings) {
   		
           // Same joining as appendSasStmt, but the line ends without a semicolon, for text that
           // is not a complete statement.
           for(int i=0; i< strings.length; i++) {
           	sb.append(strings[i]);
           }
           sb.append(CRLF);
           return this;
   }

   
   public SasBuffer appendLineEnd(String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8) {
		 return appendLineEnd(new String[] {s1, s2, s3, s4, s5, s6, s7, s8})  ;        
 }

   public SasBuffer appendLineEnd(String s1, String s2, String s3, String s4, String s5, String s6, String s7) {
		 return appendLineEnd(new String[] {s1, s2, s3, s4, s5, s6, s7})  ; 
	}
   
   public SasBuffer appendLineEnd(String s1, String s2, String s3, String s4, String s5, String s6) {
		 return appendLineEnd(new String[] {s1, s2, s3, s4, s5, s6})  ; 
	}

   public SasBuffer appendLineEnd(String s1, String s2, String s3, String s4, String s5) {
		 return appendLineEnd(new String[] {s1, s2, s3, s4, s5})  ; 
	}

   public SasBuffer appendLineEnd(String s1, String s2, String s3, String s4) {
		 return appendLineEnd(new String[] {s1, s2, s3, s4})  ; 
	}

   public SasBuffer appendLineEnd(String s1, String s2, String s3) {
		 return appendLineEnd(new String[] {s1, s2, s3}); 
	} 
    
	public SasBuffer appendLineEnd(String s1, String s2) {
		 return appendLineEnd(new String[] {s1, s2})  ;        
	}
    
	public SasBuffer appendLineEnd(String s1) {
		 return appendLineEnd(new String[] {s1})  ;        
	}
	//lowest level
	public SasBuffer append(String[] strings) {
           // Adds the pieces with no terminator, so several calls can build up one line.
           for(int i=0; i< strings.length; i++) {
        	   sb.append(strings[i]);
          }
          return this;
	}
	
	/**
	 * append string s1 to sasbuffer.
	 * @param s1 the string to append
	 * @return this buffer
	 */
	public SasBuffer append(String s1) {
		return append(new String[] {s1});
	}
	
	public SasBuffer append(String s1, String s2) {
		return append(new String[] {s1, s2});
	}
	
	public SasBuffer append(String s1, String s2, String s3) {
		return append(new String[] {s1, s2, s3});
	}
	
	public SasBuffer append(String s1, String s2, String s3, String s4) {
		return append(new String[] {s1, s2, s3, s4});
	}
	
	public SasBuffer append(String s1, String s2, String s3, String s4, String s5) {
		return append(new String[] {s1, s2, s3, s4, s5});
	}
	

	public SasBuffer append(String s1, String s2, String s3, String s4, String s5, String s6) {
		return append(new String[] {s1, s2, s3, s4, s5, s6});
	}
	

	public  SasBuffer append(String s1, String s2, String s3, String s4, String s5, String s6, String s7) {
		return append(new String[] {s1, s2, s3, s4, s5, s6, s7});
	}

	public SasBuffer append(String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8) {
		return append(new String[] {s1, s2, s3, s4, s5, s6, s7, s8});
	}
	
	/**
	 * append line comment
	 * @param comment the comment text
	 * @return this buffer
	 */
	public SasBuffer appendComment(String comment) {
		String[] s = new String[] { CRLF, "/*------------------------------------------------------------*",
                              CRLF , " * ",
                              comment , 
                              CRLF, " */" };
		
		 return appendLineEnd(s);
	}
	
	/**
	 * Append comment box with comment 
	 * @param comment the comment text
	 * @return this buffer
	 */
	public SasBuffer appendCommentBox(String comment) {
		// Same layout as appendComment but framed by lines of asterisks; text with its own line
		// breaks gets no " * " prefix on the extra lines.
		String[] s = new String[] { CRLF, "/**************************************************************",
                 CRLF,  " * ",
                 comment , 
                 CRLF, " **************************************************************/" };
		
		  return appendLineEnd(s);
	}
	/**
	 * append final comment
	 * @param comment the comment text
	 * @return this buffer
	 */
	public SasBuffer appendCommentFinal(String comment) {
		String[] s = new String[] { CRLF, "/*",
        CRLF,   " * ",
        comment , 
        CRLF, " ", " *------------------------------------------------------------*/" };
		
		 return appendLineEnd(s);
	}

	
	@Override
	public String toString() {
		return sb.toString();
	}
	
	/**
	 * Returns the live buffer rather than a copy, so edits made through it show up in later
	 * appends and toString results.
	 */
	public StringBuffer toStringBuffer() {
		return this.sb;
	}
	
	
	
}
