* mini-dbug12: a small monitor for the HCS12 simulator.
* It sets up the stack and SCI0, prints a prompt and reads a line:
*   G <hex address>   starts a loaded program at that address
*   anything else     is answered with ? and the prompt again
* A program calls getchar and putchar through the jump table, the
* character in B:  ldx $EE86  jsr 0,x   (putchar)
* dbug12_4.asm is this file with SCIBD for a 4 MHz crystal.

SCIBD   equ     13              9600 baud: 4 MHz crystal, bus 2 MHz / (16*13)

SCI0BDH equ     $C8             SCI0 baud rate divisor (high, low)
SCI0CR2 equ     $CB             SCI0 control 2: TE $08, RE $04
SCI0SR1 equ     $CC             SCI0 status 1: TDRE $80, RDRF $20
SCI0DRL equ     $CF             SCI0 data

STACK   equ     $4000           top of RAM
LINE    equ     $3F00           line buffer, below the stack
LINELEN equ     64
VALUE   equ     LINE+LINELEN    address typed after G

CR      equ     $0D
LF      equ     $0A
BS      equ     $08

        org     $C000
start   lds     #STACK
        ldd     #SCIBD
        std     SCI0BDH
        ldaa    #$0C            transmitter and receiver on
        staa    SCI0CR2
        ldx     #banner
        jsr     puts

* Print the prompt and read a line into LINE.
prompt  ldx     #prmsg
        jsr     puts
        ldx     #LINE
getline jsr     getchar
        cmpb    #CR             CR ends the line
        beq     endline
        cmpb    #BS
        beq     backsp
        cpx     #LINE+LINELEN-1 line full: ignore the character
        beq     getline
        stab    1,x+
        bsr     putchar         echo
        bra     getline
backsp  cpx     #LINE           nothing to rub out
        beq     getline
        dex
        bsr     putchar         back, blank, back
        ldab    #' '
        bsr     putchar
        ldab    #BS
        bsr     putchar
        bra     getline

* Obey the line: G <hex address>, else ?
endline clr     0,x             end of the line
        ldx     #LINE
        ldab    1,x+
        beq     prompt          empty line
        andb    #$DF            upper case
        cmpb    #'G'
        bne     what
skipsp  ldab    1,x+            skip the spaces after G
        cmpb    #' '
        beq     skipsp
        ldy     #0
        sty     VALUE
        bsr     hexval
        bcs     what            no address
nextdig ldaa    #4              VALUE = VALUE * 16 + digit
shift   lsl     VALUE+1
        rol     VALUE
        dbne    a,shift
        orab    VALUE+1
        stab    VALUE+1
        ldab    1,x+
        beq     go              end of the line
        bsr     hexval
        bcc     nextdig
what    ldab    #'?'
        bsr     putchar
        bra     prompt
go      ldx     VALUE
        jmp     0,x

* hexval: the hex digit in B to its value in B; carry set if no digit.
hexval  cmpb    #'a'
        blo     hexup
        subb    #$20            lower case to upper case
hexup   subb    #'0'
        cmpb    #9
        bls     hexok
        subb    #7              'A'..'F' to 10..15
        cmpb    #10
        blo     hexbad
        cmpb    #15
        bhi     hexbad
hexok   clc
        rts
hexbad  sec
        rts

* puts: print the string at X, ended by a zero byte.
puts    ldab    1,x+
        beq     putsend
        bsr     putchar
        bra     puts
putsend rts

* putchar: send the character in B on SCI0.
putchar brclr   SCI0SR1,#$80,putchar    wait for the transmit buffer
        stab    SCI0DRL
        rts

* getchar: wait for a character on SCI0 and return it in B.
getchar brclr   SCI0SR1,#$20,getchar    wait for a received character
        ldab    SCI0DRL
        rts

banner  fcb     CR,LF
        fcc     "mini-dbug12"
        fcb     0
prmsg   fcb     CR,LF
        fcc     ">"
        fcb     0

* The jump table of utility routines.
        org     $EE84
        fdb     getchar
        fdb     putchar

        org     $FFFE
        fdb     start           reset vector
        end
