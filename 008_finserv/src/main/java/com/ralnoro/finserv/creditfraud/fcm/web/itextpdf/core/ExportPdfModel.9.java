/*
 * Builds the page header and footer of an exported PDF report with the iText (com.lowagie) table
 * API. setHeader finds the current report among the form's report codes and sets its localized
 * name. It then builds a three-column table: a top row with the header date, the division and the
 * report id; a centered title row; and one label/value row for each filter found in the parameter
 * map. getHeaderParams turns one filter value into a row of at most ten items, and it adds to the
 * newLine counter, which stays on the instance across calls. setHeader removes some keys from the
 * caller's map as it uses them.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;

import java.awt.Color;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportPdfModel {
	private final Log log = LogFactory.getLog(ExportPdfModel.class);

	/**
	 * Running count of header lines added by getHeaderParams, at least one per call. Nothing in
	 * this class resets it, so it keeps growing across every setHeader call on the same instance.
	 */
	private int newLine =0;
	/**
	 * Locale for report names and fraud score labels. The title formats in setHeader use the
	 * request's locale list instead.
	 */
	private Locale locale;
	/**
	 * fsHeader styles the top row of setHeader. fsHeaderBlack styles the title, the time line, the
	 * filter labels and the footer.
	 */
	private PdfFontSelector pdfFontSelector=new PdfFontSelector();

	/**
	 *  This method will create header for each page .
	 */
	public PdfPTable setHeader(ReportForm repFrm ,
							HttpServletRequest req ,Map paramMap) throws ApplicationException {

		try {
			StringBuffer sb = new StringBuffer();

			// A missing "division" attribute becomes an empty string, so the centre cell of the
			// top row is still added.
			String division = (String)req.getAttribute("division");
			if(division == null) division = "";

			Map param = paramMap;
			// Label texts for the header, taken from a request attribute. If the attribute is
			// missing, the next line throws, and the catch block wraps that into an
			// ApplicationException.
			Map translationMap = (Map) req.getAttribute("headerTranslations");

			String report = (String) translationMap.get("report");

			List reportName = (List)param.get("reportName");

			String[] reports = null;
			// Index into reports of the report whose header is being built. A missing or
			// non-numeric parameter, or an index past the end of reports, lands in the catch
			// block.
			int reportNumber = Integer.parseInt(req.getParameter("reportNumber"));
			// In multi mode the codes come from the form: the frmReportTypes list for the score
			// band report, otherwise the comma-separated reportTypes string. For example,
			// "viewFullFSR,viewFullFP" with reportNumber 1 selects "viewFullFP". A single report
			// gives a one-element array, so reportNumber must then be 0.
			if ("multi".equals(repFrm.getReportNum())) {
        	  if ("viewAlertsScoreBand".equals(repFrm.getReportType())) {
        		  List<String> frmReportTypes = repFrm.getFrmReportTypes();
        		  reports = frmReportTypes.toArray(new String[frmReportTypes.size()]);
        	  } else {
        		  reports = repFrm.getReportTypes().split(",");
        	  }
			} else {
				  reports = new String[]{repFrm.getReportType()};
			}

			 // Each known code replaces the whole reportName list with one localized name. An
			 // unknown code leaves the list as the caller filled it, and the title then uses its
			 // last element.
			 if("viewStrategyQueueAccount".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudDetectionByStrategyQueueCard.txt", this.locale));
			 }
			else if("viewStrategyFraudType".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudDetectionByStrategyFraudType.txt", this.locale));
			}
			else if("viewFraudType".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudDetectionByFraudType.txt", this.locale));
			}
			else if("viewFraudAccount".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudDetection.txt", this.locale));
			}
			else if("viewAgentTime".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.agentTimeAnalysisDetail.txt", this.locale));
			}
			else if("viewAgentTimeSummary".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.agentTimeAnalysisSummary.txt", this.locale));
			}
			else if("viewFullFSR".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudSummaryByStrategyQueue.txt", this.locale));
			}
			else if("viewFSRByStrategy".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudSummaryByStrategy.txt", this.locale));
			}
			else if("viewFullWUFSR".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.workUnitFraudSummaryByStrategyQueue.txt", this.locale));
			}
			else if("viewWUFSRByStrategy".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.workUnitFraudSummaryByStrategy.txt", this.locale));
			}
			else if("viewNewCasesSchedFull".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.newAlertsScheduledByStrategyQueue.txt", this.locale));
			}
			else  if("viewNewCasesSchedByStrategy".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.newAlertsScheduledByStrategy.txt", this.locale));
			}
			else  if("viewFullFP".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByStrategyQueue.txt", this.locale));
			}
			else  if("viewFPByStrategy".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByStrategy.txt", this.locale));
			}
			else  if("viewFPFraudType".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByFraudType.txt", this.locale));
			}
			else  if("viewAlertsScoreBand".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.alertsByScoreBand.txt", this.locale));
			}
			else  if("viewAlertsScoreBandSummary".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.alertsByScoreBandSummary.txt", this.locale));
			}
			else  if("viewFalsePositives".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(ResourceBundleUtil.getString("fcm.reports.falsePositives.txt", this.locale));
			}

            /**
             * Title row: header date, division and report id
             */
             PdfPTable headerTitleTable = new PdfPTable(3);
             new Date();
             // Relative column widths out of a total of 14.5: about 28% for the date, 55% for the
             // division and 17% for the report id.
             float hwidth[]={4.0f,8.0f, 2.5f};
             headerTitleTable = new PdfPTable(hwidth);
             headerTitleTable.setWidthPercentage(100.0f);

             // Top row, left cell: the header date from the request. All three top cells share a
             // bottom border coloured orange.
             Phrase ph= new Phrase();
             PdfPCell cell = new PdfPCell(ph);
             ph.add(pdfFontSelector.fsHeader.process((String)req.getAttribute("reportHeaderDate")));
             cell.setBorder(Rectangle.BOTTOM);
             cell.setBorderColorBottom(Color.ORANGE);
             cell.setHorizontalAlignment(Element.ALIGN_LEFT);
             cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
             headerTitleTable.addCell(cell);

             ph = new Phrase();
             ph.add(pdfFontSelector.fsHeader.process(division));
             cell= new PdfPCell(ph);
             cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        	 cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        	 cell.setBorder(Rectangle.BOTTOM);
        	 cell.setBorderColorBottom(Color.ORANGE);
             headerTitleTable.addCell(cell);

             ph = new Phrase();
             // Report label, a space, then the report id. An empty id leaves only the label and a
             // trailing space.
             ph.add(pdfFontSelector.fsHeader.process(report + " " +
            		 (StringUtil.isEmpty((String)param.get("reportID") )?"":(String)param.get("reportID")) ));
             cell= new PdfPCell(ph);
             cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
             cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
             cell.setBorder(Rectangle.BOTTOM);
             cell.setBorderColorBottom(Color.ORANGE);
             headerTitleTable.addCell(cell);
             // param is the caller's map itself, not a copy, so this removal and the later ones
             // are seen by the caller and by any later call given the same map.
             param.remove("reportID");
             sb = new StringBuffer();
             // Picks one of three title formats. With neither date key, the title has only the
             // name. With headerDate, it has the name and that date. Otherwise headerStartDate is
             // set, and the title has the name with headerStartDate and headerEndDate.
             if(param.get("headerDate")==null&&param.get("headerStartDate")==null ){
            	 // Takes the last entry of reportName, which is the only entry once one of the
            	 // codes above has matched. An empty list throws here.
            	 sb.append(ResourceBundleUtil.getString("fcm.reports.header.report.title.fmt.txt",
						new Object[] { reportName.get(reportName.size()-1) },
							Collections.list(req.getLocales())));
             }
             else if(param.get("headerDate")!=null){
            	 sb.append(ResourceBundleUtil.getString("fcm.reports.header.report.title.date.fmt.txt",
						new Object[] { reportName.get(reportName.size()-1), param.get("headerDate")
                			 },
							Collections.list(req.getLocales())));
                 	param.remove("headerDate");
             }

             else{
            	 sb.append(ResourceBundleUtil.getString("fcm.reports.header.report.title.range.fmt.txt",
						new Object[] { reportName.get(reportName.size()-1), param.get("headerStartDate"),param.get("headerEndDate")
                			 },
							Collections.list(req.getLocales())));
                 param.remove("headerStartDate");
                 param.remove("headerEndDate");
             }
             param.remove("reportName");
               Phrase txt=  new Phrase() ;
               txt.add(pdfFontSelector.fsHeaderBlack.process(sb.toString()));
               cell = new PdfPCell(txt);
               cell.setBorder(Rectangle.NO_BORDER);
               cell.setColspan(3);
               cell.setPaddingBottom(0.0f);
               cell.setHorizontalAlignment(Element.ALIGN_CENTER);
               cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
               headerTitleTable.addCell(cell);
               // A start time marks a range report. A second centered line then shows the start
               // and end times with their translated labels.
               if(param.get("headerStartTime")!= null){   //when range

              	sb = new StringBuffer();
       			sb.append((String)translationMap.get("startTime")+ ": "+ param.get("headerStartTime") + " " +(String)translationMap.get("endTime")+ ": " + param.get("headerEndTime"));
              txt=  new Phrase() ;
       			txt.add(pdfFontSelector.fsHeaderBlack.process(sb.toString()));
                     cell = new PdfPCell(txt);

                     cell.setColspan(3);
              cell.setBorder(Rectangle.NO_BORDER);
                     cell.setPaddingBottom(0.0f);
                     cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                     cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                     headerTitleTable.addCell(cell);

           }

             /**
               * Adding business unit to the header
               */
               if(param.get("businessUnit") != null ) {
              // Filter rows are added in this fixed order, each only when its key holds a non-null
              // value. The label comes from translationMap, and a missing label makes
              // getHeaderParams add no row.
              getHeaderParams(param,"businessUnit",(String)translationMap.get("businessUnit"),headerTitleTable,req);
               }


            /**
              * Adding strategies to the header
              */
              if(param.get("strategies") != null ) {
            getHeaderParams(param,"strategies",(String)translationMap.get("strategies"),headerTitleTable,req);
              }

      /**
     * Adding Multiorg to the header
     */
     if(param.get("multiOrg") != null ) {
      getHeaderParams(param,"multiOrg",(String)translationMap.get("multiOrg"),headerTitleTable,req);
     }

             /**
               * Adding alertType to the header
               */
             	if(param.get("alertType") != null && param.get("entity")==null) {
             		// The alert type row is left out whenever an entity filter is present.
             		getHeaderParams(param,"alertType",(String)translationMap.get("alertType"),headerTitleTable,req);
             	}

            /**
              * Adding queues to the header
              */
               if(param.get("queues") != null ) {
             getHeaderParams(param,"queues",(String)translationMap.get("queues"),headerTitleTable,req);
               }

           /**
             * Adding groups to the header
             */
            if(param.get("groups") != null ) {
          getHeaderParams(param,"groups",(String)translationMap.get("groups"),headerTitleTable,req);
            }

                 /**
                   * Adding supervisors to the header
                   */
                 if(param.get("supervisors") != null ) {
               getHeaderParams(param,"supervisors",(String)translationMap.get("supervisors"),headerTitleTable,req);
                 }


                   /**
                     * Adding agents to the header
                     */
                 if(param.get("agents") != null  ) {
                 getHeaderParams(param,"agents",(String)translationMap.get("agents"),headerTitleTable,req);
                   }

                             /**
                               * Adding fraudTypes to the header
                               */
                             if(param.get("fraudTypes") != null ) {
                           getHeaderParams(param,"fraudTypes",(String)translationMap.get("fraudTypes"),headerTitleTable,req);
                             }

                              /**
                                * Adding sysBlockCodes to the header
                                */
                              if(param.get("sysBlockCodes") != null ) {
                            getHeaderParams(param,"sysBlockCodes",(String)translationMap.get("sysBlockCodes"),headerTitleTable,req);
                              }

                            /**
                              * Adding transBlockCodes to the header
                              */
                            if(param.get("transBlockCodes") != null ) {
                          getHeaderParams(param,"transBlockCodes",(String)translationMap.get("transBlockCodes"),headerTitleTable,req);
                            }

                         /**
                           * Adding country to the header
                           */
                         if(param.get("country") != null ) {
                       getHeaderParams(param,"country",(String)translationMap.get("country"),headerTitleTable,req);
                         }

                         /**
                         * Adding Account to the header
                         */
                         if(param.get("account") != null ) {
                       getHeaderParams(param,"account",(String)translationMap.get("account"),headerTitleTable,req);
                         }


                          if(param.get("card") != null ) {
                        getHeaderParams(param,"card",(String)translationMap.get("card"),headerTitleTable,req);
                          }
                          if(param.get("entity") != null ) {
                              getHeaderParams(param,"entity",(String)translationMap.get("entity"),headerTitleTable,req);
                                }


                             if(param.get("activityType") != null ) {
                           getHeaderParams(param,"activityType",(String)translationMap.get("activityType"),headerTitleTable,req);
                             }

                             if(param.get("serviceMode") != null ) {
                           getHeaderParams(param,"serviceMode",(String)translationMap.get("serviceMode"),headerTitleTable,req);
                             }


               /**
                 * Adding rule to the header
                 */
               if(param.get("rule") != null) {
             	  getHeaderParams(param,"rule",(String)translationMap.get("rule"),headerTitleTable,req);
               }


               /**
                 * Adding ruleState to the header
                 */
               if(param.get("ruleState") != null) {
             	  getHeaderParams(param,"ruleState",(String)translationMap.get("ruleState"),headerTitleTable,req);
               }

                 /**
                   * Adding minScore to the header
                   */
              	if(param.get("minScore") != null) {
              		getHeaderParams(param,"minScore",(String)translationMap.get("minScore"),headerTitleTable,req);
              	}
              	 /**
                   * Adding maxScore to the header
                   */
                 if(param.get("maxScore") != null) {
                	 getHeaderParams(param,"maxScore",(String)translationMap.get("maxScore"),headerTitleTable,req);
                 }

                 /**
                 * Adding mcc to the header
                 */
               if(param.get("mcc") != null) {
              	 getHeaderParams(param,"mcc",(String)translationMap.get("mcc"),headerTitleTable,req);
               }
                /**
                  * Adding merCountry to the header
                  */
                if(param.get("merCountry") != null) {
               	 getHeaderParams(param,"merCountry",(String)translationMap.get("merCountry"),headerTitleTable,req);
                }

                if(param.get("scoreMulti") != null){

                	// The key carries the raw reportNumber parameter as a "-n" suffix, which
                	// getHeaderParams splits off to pick the score entry for this report.
                	String key = "scoreMulti-" + req.getParameter("reportNumber");
                	getHeaderParams(param,key,(String)translationMap.get("scoreMulti"),headerTitleTable,req);
                }

          return headerTitleTable;
		} catch (Exception e) {
			// Every failure, unchecked ones included, is logged and rethrown as an
			// ApplicationException that carries the original message.
			log.error("Error in ExportPDFModel class setHeader method "
					+ e.getMessage());
			throw new ApplicationException(" PDF Document write error "
					+ e.getMessage());
		}

	}

		/**
		 * This method is used to display the report parameters like selected business units in this block
		 *
		 */
		public void getHeaderParams(Map param, String key, String translation, PdfPTable headerTitleTable, HttpServletRequest req) throws DocumentException{
			 // Text of the value column for this filter. The label/value row is added at the end;
			 // before that, newLine grows by the rows the values are judged to need.
			 StringBuffer sb =  new StringBuffer();
			 String ellipsis ="";
			 // At most this many items are shown, and longer lists are cut and end with "...".
			 int max =10;


			 // The key has the form "scoreMulti-n". The String array stored under "scoreMulti"
			 // holds one entry per pair of report numbers.
			 if (key.contains("scoreMulti")){
				 String[] keys = key.split("-");
				 String reportNum = keys[1];
				 String newKey = keys[0];
				 int scoreIndex = Integer.parseInt(reportNum);


					 String[] value = (String[])((String[])param.get(newKey));

					  // Both branches give n/2 rounded down: 4 gives 2, and 5 gives (5-1)/2 = 2.
					  // So reports 4 and 5 read the same entry.
					  if (scoreIndex%2!=0){
						  scoreIndex = (scoreIndex-1)/2;
					  } else {
						  scoreIndex =  scoreIndex/2;
					  }

					  // Only the last character of the entry is used to build the bundle key. For
					  // example, an entry ending in "2" looks up fcm.reports.form.fraudScore2.txt.
					  String fraudScore= value[scoreIndex].substring(value[scoreIndex].length()-1);
					  fraudScore = ResourceBundleUtil.getString("fcm.reports.form.fraudScore"+fraudScore+".txt",this.locale);
					  sb.append(fraudScore);
			 }


			 // For scoreMulti the key still has its "-n" suffix, so this lookup finds nothing
			 // unless the map holds that suffixed key, and only the fraud score text remains.
			 if(param.get(key)!=null){
		         // The exact runtime class name is compared. Other List types, including ArrayList
		         // subclasses, fall to the final else, where the String cast throws.
		         if("class java.util.ArrayList".equals(param.get(key).getClass().toString())){
		              List values = (List)param.get(key);
		             // A list of ten or more items shows the first ten and ends with "...".
		             // Exactly ten items also gets the ellipsis, even though nothing was cut.
		             if(values.size() <max){
		            	 max = values.size();
		             } else {
		            	ellipsis= "...";
		             }
		             for(int i=0;i<max;i++){
		            	 // Only exact HashMap items are read as lookup entries. activityType
		            	 // entries show "gridDesc" and all others "lovDesc". A null description
		            	 // throws at the replaceAll.
		            	 if ("class java.util.HashMap".equals(values.get(i).getClass().toString())){
		            		 Map value = (Map)values.get(i);
		            		 String desc = "";
		            		 if ("activityType".equals(key.toString())){
		            			  desc = (String)value.get("gridDesc");

		            		 } else {
		            			  desc =(String)value.get("lovDesc");
		            		 }

		            		 // Every shown value has "&" written as "&amp;" before it is added to
		            		 // the text.
		            		 desc = desc.replaceAll("&", "&amp;");

		            		 // Country entries show "code-description", with "&" escaped in both
		            		 // parts.
		            		 if ("country".equals(key.toString())){
		            			 String code = (String)value.get("lovCode");
		            			 code = code.replaceAll("&", "&amp;");

		            			 sb.append(code + "-" + desc);
		            		 } else {
		            			 sb.append(desc);
		            		 }
		            	 }else if ("alertType".equals(key.toString())){
                             // Alert type values are turned into display names through
                             // TextValueCell, and these are appended without "&" escaping.
                             sb.append(TextValueCell.getAlertTypeName(req, String.valueOf(values.get(i))));
                         }else {
		            		 String value = String.valueOf(values.get(i));

		            		 value =  value.replaceAll("&", "&amp;");


		            		 sb.append(value);
		            	 }

		            	 // The separator is left out only after the list's real last item. With 12
		            	 // items the text ends "v9, ..."; with exactly 10 it ends "v9...".
		            	 if(i!=(values.size()-1)){
		            		 sb.append(", ");
		            	 }
		             }
		             sb.append(ellipsis);
		             max = 10;
		             ellipsis = "";
		         }  else if ("class [Ljava.lang.String;".equals(param.get(key).getClass().toString())) {
		        	 // String arrays follow the same ten-item limit, ellipsis and separator rules
		        	 // as lists, with no map items.
		        	 String[] value = (String[])((String[])param.get(key));
		             if(value.length <max){
		            	 max = value.length;
		             } else {
		            	ellipsis= "...";
		             }
		             for(int j=0;j<max;j++){
		            		 String val = value[j];

		            		 val = val.replaceAll("&", "&amp;");

		            		 sb.append(val);
		            		 if(j!=(value.length-1)){
		            			 sb.append(", ");
		            		 }
		             }
		             sb.append(ellipsis);
		             max = 10;
		             ellipsis = "";
		         }
		         else {
		        	 // Any other value must be a String, or a ClassCastException reaches the
		        	 // caller. For setHeader, that means its catch block.
		        	 String value = (String)param.get(key);
		        	 sb.append(value);
		         }
			 }
			 // Splits on commas, so commas inside a value also count as separate records. An empty
			 // buffer still gives one record.
			 String[] records = sb.toString().split(",");
			 // True for everything except the text "All" in any case. "All" always counts as one
			 // line.
			 if(StringUtil.isEmpty(sb.toString()) || !"All".equalsIgnoreCase(sb.toString())) {

				 // The label is compared with fixed English texts, so a label translated into
				 // another language always counts as a single line.
				 if( ("Business Unit".equalsIgnoreCase(translation) || "Strategies".equalsIgnoreCase(translation) || "Multi Org".equalsIgnoreCase(translation)
						 || "Agents".equalsIgnoreCase(translation) || "Groups".equalsIgnoreCase(translation) || "Queues".equalsIgnoreCase(translation) ||
						 "Supervisors".equalsIgnoreCase(translation) || "Rules".equalsIgnoreCase(translation) || "Rule State".equalsIgnoreCase(translation) ||
						 "Min Score".equalsIgnoreCase(translation) || "Max Score".equalsIgnoreCase(translation) || "MCC".equalsIgnoreCase(translation) ||
						 "Merchant Country".equalsIgnoreCase(translation) || "Fraud Score".equalsIgnoreCase(translation))
				   &&  ( records != null && records.length > 0) ) {
					 int recCnt = records.length;
					 // Four records per line, rounded up: 9 records give ceil(2.25) = 3 lines.
					 // Since records always has at least one element, j is at least 1 here.
					 int j = (int) Math.ceil(recCnt/4.0);
					 if(j == 0) {
						 j = 1;
					 }
					 newLine += j;
				 } else {
					 newLine++;
				 }
			} else {
				newLine++;
			}

			headerTitleTable.setHorizontalAlignment(Element.ALIGN_CENTER);
			PdfPCell pcell = new PdfPCell();
			pcell.setColspan(3);
			pcell.setBorder(Rectangle.NO_BORDER);
			pcell.setPaddingBottom(0.0f);
			pcell.setHorizontalAlignment(Element.ALIGN_CENTER);
			// Each filter is a two-column sub-table inside one full-width cell: a right-aligned
			// "label: " cell and a left-aligned values cell. Keep-together asks iText not to split
			// it across pages.
			PdfPTable headerSubTable = new PdfPTable(2);
			headerSubTable.setHorizontalAlignment(Element.ALIGN_CENTER);
			headerSubTable.setKeepTogether(true);
			// Without a label no row is added, but newLine has already been increased above.
			if ( translation != null ) {

				String str=translation+": ";

			    Phrase txt=  new Phrase() ;
				txt.add(pdfFontSelector.fsHeaderBlack.process(str));
				PdfPCell cell = new PdfPCell(txt);
			    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			    cell.setBorder(Rectangle.NO_BORDER);
	            cell.setPaddingBottom(0.0f);


			    headerSubTable.addCell(cell);
			     cell = new PdfPCell();
				 // The values use the black font from PdfTableConstants instead of the font
				 // selector, and the text is placed as given, with its "&amp;" escapes.
				 txt=  new Phrase(new Chunk(sb.toString(),PdfTableConstants.black));
			     cell = new PdfPCell(txt);
			     cell.setBorder(Rectangle.NO_BORDER);
			     cell.setPaddingBottom(0.0f);
			     cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			     headerSubTable.addCell(cell);
			     pcell.addElement(headerSubTable);
			     headerTitleTable.addCell(pcell);
			}

		}



	/**
	 * Add footer
	 */
	public void setFooter(Document document, HttpServletRequest req) {
		// Sets a centered, borderless footer on the document from the "reportFooter" request
		// attribute, without page numbering.
		Map translationMap = (Map) req.getAttribute("headerTranslations");

		String reportFooter = (String) req.getAttribute("reportFooter");

		StringBuffer sb = new StringBuffer();
		// The footer text is wrapped in three asterisks on each side. A missing attribute yields
		// "***null***" through string concatenation.
		sb.append("***" + reportFooter+ "***");
		HeaderFooter footer = new HeaderFooter(pdfFontSelector.fsHeaderBlack.process(sb.toString()), false);
		footer.setAlignment(Element.ALIGN_CENTER);
		footer.setBorder(0);
		// The false flag passed above turns off page numbering for this footer. This call then
		// sets the footer's page counter to 1.
		footer.setPageNumber(1);
		document.setFooter(footer);
	}

}
