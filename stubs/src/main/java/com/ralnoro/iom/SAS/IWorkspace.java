/*
 * Stand-in for the platform's compute workspace (com.ralnoro.iom.SAS.IWorkspace).
 */
package com.ralnoro.iom.SAS;

public interface IWorkspace {
    ILanguageService LanguageService();
}
