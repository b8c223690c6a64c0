/*
 * Rule code of the rules studio (lower-cased before lexing). Written from the listener of this
 * package (rule and alternative names), the accessors and labels its callers read, and the
 * statement forms of the older rule-code recognizer. The generated listener interfaces are not
 * compiled: the parser dispatches to the checked-in RuleCodeListener of this package. Every expression rule and atom carries the
 * data type the syntax checker works out for it.
 */
grammar RuleCode;

ruleCode
    : statements EOF
    ;

statements
    : statement*
    ;

statement
    : LOCAL_VARIABLE '=' expression ';'                                                   # LocalSet
    | LOCAL_VARIABLE ('[' | '{') NUM (']' | '}') '=' expression ';'                      # LocalArrSet
    | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';'            # GlobalSet
    | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1=expression RIGHT_PARENTHESIS '=' e2=expression ';' # ArraySet
    | IDENTIFIER '=' expression ';'                                                       # InvalidAssign
    | 'do' ';' statements 'end' ';'                                                       # DoEnd
    | 'do' 'over' a=atom ';' statements 'end' ';'                                         # DoOver
    | 'do' 'while' LEFT_PARENTHESIS e=expression RIGHT_PARENTHESIS ';' statements 'end' ';' # DoWhile
    | 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' # DoUntil
    | 'do' LOCAL_VARIABLE '=' ei=expression ('to' et=expression)? ('by' eb=expression)? ';' statements 'end' ';' # DoLocal
    | x=('leave' | 'continue') ';'                                                        # Break
    | 'if' expression 'then' t=statement ('else' e=statement)?                            # IfElse
    | 'select' (LEFT_PARENTHESIS se=expression RIGHT_PARENTHESIS)? ';'
          ('when' LEFT_PARENTHESIS we+=expression RIGHT_PARENTHESIS statement)+
          ('otherwise' statement)? 'end' ';'                                              # SelectStatement
    | {_input.LT(1).getText().equals("%action_debug")}?
      m=ACTION_MAC LEFT_PARENTHESIS o+=(STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER | '=')* RIGHT_PARENTHESIS ';' # ActionDebugStatement
    | m='putlog' o+=(STR | LIST_VARIABLE | LOCAL_VARIABLE | IDENTIFIER | '=')* ';'       # PutLog
    | m='%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ','
          ( g1=IDENTIFIER (',' g2+=IDENTIFIER)* | g3=IDENTIFIER sep2='-' g4=IDENTIFIER )
          RIGHT_PARENTHESIS ';'                                                           # DeclareArray
    | m='%shifthistoryarray' LEFT_PARENTHESIS g1=LOCAL_VARIABLE (',' g2+=LOCAL_VARIABLE)*
          (',' datm=IDENTIFIER ',' period=expression ',' result=LOCAL_VARIABLE
              (',' 'tran_date' '=' datevar=expression ',' 'tran_time' '=' timevar=expression)? )?
          RIGHT_PARENTHESIS ';'                                                           # ShiftHistoryArray
    | 'format' LOCAL_VARIABLE sf=(SAS_FORMAT_OR_INFORMAT | SAS_FORMAT) ';'                # Format
    | m='%rul_warn' LEFT_PARENTHESIS s=STR RIGHT_PARENTHESIS ';'                          # RuleWarn
    | m='%sic' (LEFT_PARENTHESIS expression? RIGHT_PARENTHESIS)? ';'                      # Sic
    | m=ACTION_MAC (LEFT_PARENTHESIS (e1=expression (',' e2+=expression)*)? RIGHT_PARENTHESIS)? ';' # ActionMacroParams
    | 'attrib' LOCAL_VARIABLE 'length=' CHA NUM ';'                                       # AttribLocalVar
    | 'length' LOCAL_VARIABLE (CHA NUM | NUM CHA?) ';'                                    # LengthLocalVar
    | 'array' g0=LOCAL_VARIABLE '{' sz=(NUM | '*') '}' CHA?
          ( g1=(IDENTIFIER | LOCAL_VARIABLE) (','? g2+=(IDENTIFIER | LOCAL_VARIABLE))*
          | g3=(IDENTIFIER | LOCAL_VARIABLE) sep2='-' g4=(IDENTIFIER | LOCAL_VARIABLE) )? ';' # Array
    | m=';'                                                                               # SemiColon
    ;

expression returns [int dataType]
    : e1=logExpr
    ;

logExpr returns [int dataType]
    : e1=comExpr (o=expr_op e2+=comExpr)*
    ;

expr_op
    : '&' | 'and' | '|' | 'or'
    ;

comExpr returns [int dataType]
    : e1=incExpr (('not' | '~')? ('=' | '<' | '<=' | '>=' | '>' | 'lt' | 'le' | 'eq' | 'ge' | 'gt' | 'ne'
                                 | 'eq:' | 'ne:' | '=:' | '^=' | '~=') e2+=incExpr)*
    ;

incExpr returns [int dataType]
    : e1=catExpr (('not' | '~')? o=('in' | 'in:') LEFT_PARENTHESIS k1+=(STR | NUM | HEX | DATE | DATETIME | TIME)
          (',' k2+=(STR | NUM | HEX | DATE | DATETIME | TIME))* RIGHT_PARENTHESIS)*
    ;

catExpr returns [int dataType]
    : e1=pluExpr ('||' e2+=pluExpr)*
    ;

pluExpr returns [int dataType]
    : e1=mulExpr (('+' | '-') e2+=mulExpr)*
    ;

mulExpr returns [int dataType]
    : e1=unaExpr (('*' | '/') e2+=unaExpr)*
    ;

unaExpr returns [int dataType]
    : e1=powExpr
    | u=('not' | '~' | '+' | '-') e2=powExpr
    ;

powExpr returns [int dataType]
    : e1=atom ('**' e=powExpr)?
    ;

atom returns [int dataType] locals [String value]
    : NUM                                                                                 # NumAtom
    | STR                                                                                 # StrAtom
    | HEX                                                                                 # HexAtom
    | DATE                                                                                # DateAtom
    | TIME                                                                                # TimeAtom
    | DATETIME                                                                            # DateTimeAtom
    | LOCAL_VARIABLE ('[' | '{') expression (']' | '}')                                  # LocalArrVarAtom
    | LOCAL_VARIABLE                                                                      # LocalVarAtom
    | LIST_VARIABLE                                                                       # ListVarAtom
    | m='%get' LEFT_PARENTHESIS LOCAL_VARIABLE ',' expression RIGHT_PARENTHESIS           # UsrVarArrayAtom
    | m='%hasrulefired' LEFT_PARENTHESIS RULE_ID RIGHT_PARENTHESIS                        # HasRuleFiredAtom
    | m=ANY_FIRE_MAC (LEFT_PARENTHESIS RIGHT_PARENTHESIS)?                                # AnyFireMacAtom
    | f=IDENTIFIER LEFT_PARENTHESIS (ARRAY_ELEMENTS | (expression (',' expression)*)?) RIGHT_PARENTHESIS # FunctionAtom
    | m='sum' LEFT_PARENTHESIS 'of' LOCAL_VARIABLE '{' '*' '}' RIGHT_PARENTHESIS          # SumLocalsAtom
    | f='sum' LEFT_PARENTHESIS (ARRAY_ELEMENTS | (expression (',' expression)*)?) RIGHT_PARENTHESIS # SumAtom
    | f='input' LEFT_PARENTHESIS e=expression ',' '??'? sf=(SAS_FORMAT_OR_INFORMAT | SAS_INFORMAT) RIGHT_PARENTHESIS # InputAtom
    | f='put' LEFT_PARENTHESIS e=expression ',' sf=(SAS_FORMAT_OR_INFORMAT | SAS_FORMAT) RIGHT_PARENTHESIS # PutAtom
    | f=('hbound' | 'lbound') LEFT_PARENTHESIS LOCAL_VARIABLE RIGHT_PARENTHESIS           # BoundsAtom
    | m='%indexarray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' expression RIGHT_PARENTHESIS    # IndexArrayAtom
    | m=('%lookup' | '%listcontains') LEFT_PARENTHESIS IDENTIFIER (',' expression)* RIGHT_PARENTHESIS # LookupListAtom
    | m='%listvalues' LEFT_PARENTHESIS IDENTIFIER (',' expression)* RIGHT_PARENTHESIS     # ListValuesAtom
    | IDENTIFIER                                                                          # IdentifierAtom
    | LEFT_PARENTHESIS expression RIGHT_PARENTHESIS                                       # GroupAtom
    ;

// The syntax checker compares the token types of IN-list constants by number: the rules
// before NUM and their order keep NUM, STR, DATE, TIME, HEX and DATETIME at the numbers it uses.
IDENTIFIER              : [_a-z] [0-9_a-z]* ;
LOCAL_VARIABLE          : '&rule.' [0-9_a-z]+ ;
LIST_VARIABLE           : '&listvalue.' [0-9_a-z]+ ;
ARRAY_ELEMENTS          : '&&&rule.' [0-9_a-z]+ ;
ACTION_MAC              : '%action_' [_a-z]+ ;
SET_MAC                 : '%set' ;
NUM                     : [0-9]+ ('.' [0-9]*)? | '.' [0-9]* ;
RULE_ID                 : '#' [aqv]? [0-9]+ ;
STR                     : '\'' ('\'\'' | ~['])* '\'' ;
DATE                    : '\'' ('\'\'' | ~['])* '\'d' ;
TIME                    : '\'' ('\'\'' | ~['])* '\'t' ;
HEX                     : '\'' ('\'\'' | ~['])* '\'x' ;
DATETIME                : '\'' ('\'\'' | ~['])* '\'dt' ;
ANY_FIRE_MAC            : '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' ;
SAS_FORMAT_OR_INFORMAT  : 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.'
                        | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.'
                        | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' ;
SAS_FORMAT              : 'worddate.' | 'z8.' | 'z4.' | 'z3.' | 'z2.' ;
SAS_INFORMAT            : 'anydtdte.' | 'anydtdtm.' | 'anydttme.' ;
CHA                     : '$' ;
LEFT_PARENTHESIS        : '(' ;
RIGHT_PARENTHESIS       : ')' ;
WS                      : [ \t\r\n\f]+ -> skip ;
C_COMMENT               : '/*' .*? '*/' -> skip ;
