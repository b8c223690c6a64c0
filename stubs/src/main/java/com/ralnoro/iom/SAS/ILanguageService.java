/*
 * Stand-in for the platform's compute-workspace language service (com.ralnoro.iom.SAS): program
 * text is submitted, the log is read back line by line.
 */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

public interface ILanguageService {
    void Submit(String programText) throws GenericError;

    void FlushLogLines(int maxLines, CarriageControlSeqHolder carriageControls, LineTypeSeqHolder lineTypes,
            StringSeqHolder lines) throws GenericError;
}
