package com.ralnoro.finserv.common.analysis.data.api.requests;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ralnoro.finserv.common.analysis.data.api.json.parsers.SearchBodyJsonParser;

import java.io.IOException;

/**
 * This is Deserializer class for generic {@link SearchPayloadDTO}.
 */
public class SearchRequestPayloadDTODeserializer extends JsonDeserializer<SearchPayloadDTO> {

  /** Parser used to read the search body */
  private SearchBodyJsonParser parser = null;

  /**
   * uses SearchBodyJsonParser to generate SearchPayloadDTO
   */
  public SearchRequestPayloadDTODeserializer() {
    // Parsing is delegated entirely. This class only adapts SearchBodyJsonParser to Jackson's
    // JsonDeserializer contract.
    this.parser = new SearchBodyJsonParser();
  }


  /*
   * (non-Javadoc)
   * @see com.fasterxml.jackson.databind.JsonDeserializer#deserialize(com.fasterxml.jackson.core.
   * JsonParser, com.fasterxml.jackson.databind.DeserializationContext)
   */
  @Override
  public SearchPayloadDTO deserialize(JsonParser jp, DeserializationContext ctx)
      throws IOException, JsonProcessingException {
    // The context is not consulted. The result depends only on the tokens read from jp.
    return this.parser.parse(jp);
  }

}
