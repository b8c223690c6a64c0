-- XAMS grid template: the custom data of the XML alerts (XAMSAlertProcessor) for CCPT transactions of
-- account type 1: rqo_tran_curr_code as dataItem "currency".
INSERT INTO fcm_field_definition (field_id, field_name, xml_field_name, segment_id) VALUES (2, 'rqo_tran_curr_code', 'currency', NULL);
INSERT INTO fcm_grid_tmplt (grid_template_id, grid_template_type) VALUES (1, 'XAMS');
INSERT INTO fcm_grid_tmplt_account_cfg (grid_template_id, account_type_id, acct_type_selected_ind) VALUES (1, 1, '1');
INSERT INTO fcm_grid_tmplt_activity_cfg (grid_template_id, account_type_id, trans_activity_id, trans_type_selected_ind) VALUES (1, 1, '1', '1');
INSERT INTO fcm_grid_tmplt_field_cfg (grid_template_id, account_type_id, trans_activity_id, grid_field_id, field_order, field_selected_ind) VALUES (1, 1, '1', 2, 1, '1');
